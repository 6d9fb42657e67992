/*
 * Checks InfoParser's one-line summaries of goods, truck and line infos and its publish-time
 * format. Each case builds a JSON info with info() and compares the exact text it gets back.
 */
package com.dalberen;

import static org.junit.Assert.assertEquals;

import com.dalberen.utils.InfoParser;

import org.json.JSONObject;
import org.junit.Test;

public class InfoParserTest {

	/**
	 * Every field the parser reads is set to an empty string unless a later key, value pair
	 * overrides it, so keyValues must have an even length.
	 */
	static JSONObject info(String... keyValues) throws Exception {
		JSONObject json = new JSONObject();
		for (String key : new String[] { "fromprovince", "fromcity", "fromcounty", "toprovince", "tocity", "tocounty",
				"goodtype", "goodamount", "carlong", "cartype", "carload", "carnumber" })
			json.put(key, "");
		for (int i = 0; i < keyValues.length; i += 2)
			json.put(keyValues[i], keyValues[i + 1]);
		return json;
	}

	@Test
	public void placesUseTheMostPreciseNameGiven() throws Exception {
		assertEquals("某地 → 某地 有货,需车", InfoParser.parseGood(info()));
		// A place shows its city and county when a city is set, and its province otherwise; an
		// empty province gives the placeholder.
		assertEquals("河北 → 石家庄长安区 有货,需车", InfoParser.parseGood(info("fromprovince", "河北", "toprovince", "河北",
				"tocity", "石家庄", "tocounty", "长安区")));
		assertEquals("石家庄长安区 → 北京 有货,需车", InfoParser.parseGood(info("fromprovince", "河北", "fromcity", "石家庄",
				"fromcounty", "长安区", "toprovince", "北京")));
		// A city given without a province gives an empty place, not the placeholder.
		assertEquals(" → 某地 有货,需车", InfoParser.parseGood(info("fromcity", "石家庄")));
	}

	@Test
	public void goodsAndTrucksDescribeTheirLoadAndVehicle() throws Exception {
		// cartype 不限 adds nothing to the vehicle text, while 厢式 below adds 厢式车.
		assertEquals("某地 → 某地 有钢材,需9.6米车", InfoParser.parseGood(info("goodtype", "钢材", "carlong", "9.6米",
				"cartype", "不限")));
		assertEquals("某地 → 某地 有30吨,需厢式车", InfoParser.parseGood(info("goodamount", "30吨", "cartype", "厢式")));
		assertEquals("某地 → 某地 有车,", InfoParser.parseTruck(info()));
		assertEquals("某地 → 某地 有9.6米厢式车,载重10吨,车牌号为京A1", InfoParser.parseTruck(info("carlong", "9.6米",
				"cartype", "厢式", "carload", "10吨", "carnumber", "京A1")));
		// With its keys missing, parseTruck answers an empty string instead of throwing.
		assertEquals("", InfoParser.parseTruck(new JSONObject()));
	}

	@Test
	public void linesAndPublishTimes() throws Exception {
		assertEquals("北京 到 上海专线 ", InfoParser.parseLine(info("fromprovince", "北京", "toprovince", "上海")));
		assertEquals("08:30", InfoParser.getPubtime("2012-05-01 08:30:15"));
	}
}
