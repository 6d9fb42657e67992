package com.dalberen.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one-line listing summaries from JSON. A missing key makes a public parse method print the
 * JSONException and return "".
 */
public class InfoParser {

	/**
	 * Builds a place name from province, city and county
	 * @param province
	 * @param city
	 * @param county
	 * @return
	 */
	private static String parsePlace(String province,String city,String county)
	{
		// Only these four empty/non-empty patterns are matched. Any other mix, such as an empty
		// province with a filled city, returns "". Null arguments throw NullPointerException.
		String returnval = "";
		if(province.equals("") && city.equals("") && county.equals(""))
		{
			returnval = "某地";
		}
		else if(!province.equals("") && (city.equals("")) && county.equals(""))
		{
			returnval = province;
		}
		else if(!province.equals("") && !city.equals("") && county.equals(""))
		{
			// Once a city is present, the province is dropped: ("A","B","") gives "B".
			returnval = city;
		}
		else if(!province.equals("") && !city.equals("") && !county.equals(""))
		{
			// ("A","B","C") gives "BC", with no separator.
			returnval = city+county;
		}
		return returnval;
	}
	/**
	 * Builds the summary text of a goods entry
	 * @param json
	 * @return
	 */
	public static String parseGood(JSONObject json)
	{
		String res = "";
		try {
		//check "from" place
			String departure = parsePlace(json.getString("fromprovince"),json.getString("fromcity"),
					json.getString("fromcounty"));
		//check "to" place
			String arrival = parsePlace(json.getString("toprovince"),json.getString("tocity"),
					json.getString("tocounty"));
		//goods
			String goodinfo = "";
			// If only one of type and amount is empty, the other is still appended after the
			// prefix.
			if(json.getString("goodtype").equals("") && json.getString("goodamount").equals(""))
			{
				goodinfo = "有货";
			}
			else
			{
				goodinfo = "有"+json.getString("goodtype")+json.getString("goodamount");
			}
		//truck
			String truckinfo = "";
			if(json.getString("cartype").equals("") && json.getString("carlong").equals(""))
			{
				truckinfo = "需车";
			}
			else
			{
				truckinfo = "需"+convertTruckInfo(json.getString("carlong"),json.getString("cartype"));
			}

			// With all places, goods and truck fields empty: "某地 → 某地 有货,需车".
			res = departure+" → "+arrival+" "+goodinfo+","+truckinfo;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}
	/**
	 * Builds the summary text of a truck entry
	 * @param json
	 * @return
	 */
	public static String parseTruck(JSONObject json)
	{
		String res = "";
		try {
		//check "from" place
			String departure = parsePlace(json.getString("fromprovince"),json.getString("fromcity"),
					json.getString("fromcounty"));
		//check "to" place
			String arrival = parsePlace(json.getString("toprovince"),json.getString("tocity"),
					json.getString("tocounty"));
		//truck
			String truckinfo = "";
			if(json.getString("cartype").equals("") && json.getString("carlong").equals(""))
			{
				truckinfo = "有车";
			}
			else
			{
				truckinfo = "有"+convertTruckInfo(json.getString("carlong"),json.getString("cartype"));
			}
			//carnumber and carload
			String carnumber_state = "";
			if(json.getString("carnumber").equals(""))
			{
				carnumber_state = "";
			}
			else
			{
				carnumber_state = "车牌号为"+json.getString("carnumber");
			}
			String carload_state = "";
			if(json.getString("carload").equals(""))
			{
				carload_state = "";
			}
			else
			{
				carload_state = "载重"+json.getString("carload")+",";
			}

			// The load text carries its own trailing comma, so the plate number can follow it
			// directly.
			res = departure+" → "+arrival+" "+truckinfo+","+carload_state+carnumber_state;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}
	/**
	 * Builds the truck description from length and type
	 * @param carlong
	 * @param cartype
	 * @return
	 */
	private static String convertTruckInfo(String carlong,String cartype)
	{
		String returnstr = "";
		// carlong "9.6米" with type "不限" gives "9.6米车". Any other type is appended, e.g. "9.6米厢式车".
		if(cartype.equals("不限"))
		{
			returnstr = carlong;
		}
		else
		{
			returnstr = carlong+cartype;
		}

		return returnstr+"车";
	}
	/**
	 * Builds the summary text of a dedicated line entry
	 * @param json
	 * @return
	 */
	public static String parseLine(JSONObject json)
	{
		String res = "";
        try {
        	//check "from" place
			String departure = parsePlace(json.getString("fromprovince"),json.getString("fromcity"),
					json.getString("fromcounty"));
		//check "to" place
			String arrival = parsePlace(json.getString("toprovince"),json.getString("tocity"),
					json.getString("tocounty"));
			res = departure+" 到 "+arrival+"专线 ";
        } catch (JSONException e) {
        	e.printStackTrace();
        }
        return res;
	}
	/**
	 * Returns the "hh:mm" part of a "date time" string
	 * @param pubdate
	 * @return
	 */
	public static String getPubtime(String pubdate)
	{
		// Expects "<date> hh:mm[:ss]" split by a single space. With no space or no colon, indexing
		// throws ArrayIndexOutOfBoundsException. "x 08:30:15" gives "08:30".
		String[] datetime = pubdate.split(" ");
		String[] time = datetime[1].split(":");
		return time[0]+":"+time[1];
	}
}
