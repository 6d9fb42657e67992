// 表单字段拼成查询串；必填字段有一个为空时得""，表示表单不完整
function formQuery(f, required) {
	for (var j = 0; j < required.length; j++)
		if (f[required[j]].value == '') return '';
	var s = [];
	for (var i = 0; i < f.elements.length; i++)
		if (f.elements[i].name) s.push(f.elements[i].name + '=' + encodeURIComponent(f.elements[i].value));
	return s.join('&');
}
