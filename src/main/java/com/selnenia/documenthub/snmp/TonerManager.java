/*
 * Reads a printer's marker supply tables over SNMP and turns them into Toner entries.
 * getTonerStatus fetches five maps through methods inherited from FuncManager, and the supply-type
 * map's keys are used to look up the other four. It walks those keys in ascending order and
 * handles each toner or ink row in two steps. setTonerColorAndName leaves its result in the
 * tonerName and tonerColor fields, then getTonerLevel gives a percentage or sentinel. Each new
 * Toner is appended to tonerList, which getTonerList returns.
 */
package com.selnenia.documenthub.snmp;

import android.content.Context;

import com.selnenia.documenthub.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class TonerManager extends FuncManager{
	private int tonerNum;
	/**
	 * getTonerStatus reads this array by position (0 colorant, 2 capacity, 3 level, 4 type, 5
	 * names), so reordering entries changes which table fills which map.
	 */
	final String[] oid = {
			// 0 - marker-colorant
			"1.3.6.1.2.1.43.11.1.1.3",
			"1.3.6.1.2.1.43.11.1.1.6",
			// 2 - marker-supplies-max-capacity
			"1.3.6.1.2.1.43.11.1.1.8",
			// 3 - marker-supplies-level - current level
			"1.3.6.1.2.1.43.11.1.1.9",
			// 4 - markerSuppliesType - type of supply
			"1.3.6.1.2.1.43.11.1.1.5",
			// 5 - String - marker toner, ink and other names
			"1.3.6.1.2.1.43.12.1.1.4"};

	/**
	 * Supply-type values treated as toner; membership is tested with Arrays.asList(...).contains,
	 * which compares boxed Integers by value.
	 */
	final Integer[] TONER_MIB_INDEX = { 3, 21};
	
	/**
	 * Supply-type values treated as ink, tested the same way as the toner set.
	 */
	final Integer[] INK_MIB_INDEX = { 5, 6, 7};
	
	final int TONER_VALUE_MIN = 0;
	
	final int TONER_ERROR = -1;
	
	/**
	 * Returned by getTonerLevel when neither a percentage nor another sentinel applies.
	 */
	final int TONER_VALUE_UNKNOWN = -2; 
	
	/**
	 * Passed through unchanged when the device reports this value as the current level.
	 */
	final int TONER_VALUE_AT_LEAST_ONE = -3;
	
	
	/**
	 * Only ever appended to, so a second getTonerStatus call adds to the first call's entries.
	 */
	private ArrayList<Toner> tonerList;
	
	/**
	 * Scratch output of setTonerColorAndName, read right after it by getTonerStatus; 4 is the code
	 * given to generic or unknown supplies.
	 */
	int tonerColor = 4;
	String tonerName = "";
	
	public TonerManager() {
		tonerList = new ArrayList<Toner>();
	}
	
	public void getTonerStatus(String _ip, Context con, String community) throws SnmpException {

		try {
			// color id map
			HashMap<Integer, Integer> colorantIndexList = getIndexAndIntValueErrorNotice(
					oid[0], _ip, community);
			// type id map
			HashMap<Integer, Integer> suppliesTypeList = getIndexAndIntValueErrorNotice(
					oid[4], _ip, community);

			HashMap<Integer, String> tonerNameMap = getIndexAndStringValueErrorNotice(
					oid[5], _ip, community);
			
			// marker-supplies-max-capacity
			HashMap<Integer, Integer> tonerCapacityList = getIndexAndIntValueErrorNotice(
					oid[2], _ip, community);

			// marker-supplies-level
			// current level
			HashMap<Integer, Integer> tonerCurrentLevelList = getIndexAndIntValueErrorNotice(
					oid[3], _ip, community);
			
			Object[] keySet = suppliesTypeList.keySet().toArray();
			// HashMap iteration order is unspecified, so sorting makes toners appear in ascending
			// row-index order.
			Arrays.sort(keySet);
			// Loop over the type list
			for (int i = 0; i < keySet.length; i++) {
				Integer key = (Integer)keySet[i];
				Integer suppliesType = suppliesTypeList.get(key);
				
				// found the related toner index
				if (colorantIndexList.containsKey(key)
						&& (Arrays.asList(TONER_MIB_INDEX).contains(suppliesType) || Arrays.asList(INK_MIB_INDEX).contains(suppliesType)))
				{
					// Must run before the Toner is built, because it reports through the tonerName
					// and tonerColor fields rather than a return value.
					setTonerColorAndName(colorantIndexList.get(key), suppliesType, con, tonerNameMap); 

					int tonerCapacity = tonerCapacityList.get(key);
					int tonerCurrentLevel = tonerCurrentLevelList.get(key);	
					
					int tonerLevel = getTonerLevel(tonerCapacity, tonerCurrentLevel);
					
					tonerList.add(new Toner(tonerName, tonerLevel, tonerColor));
				}		
			}
		} 
		catch(SnmpException e) {
			// All fetches happen before the loop, so a failed fetch ends the call before any toner
			// is added.
			throw new SnmpException();
		}
	}

	/**
	 * Derives a 0-100 percentage or a sentinel: 50 of 200 gives 25, 1 of 3 truncates to 33, 150 of
	 * 100 is capped at 100, a level of 0 gives 0, a level of -3 is passed through, and anything
	 * else (such as level 30 with capacity -2) gives -2.
	 */
	public int getTonerLevel(int tonerCapacity, int tonerCurrentLevel)
	{
		
		int tonerLevel;
		
		if(tonerCapacity > 0 && tonerCurrentLevel > 0)
		{
			tonerLevel = (int) (((double)tonerCurrentLevel / (double)tonerCapacity) * 100);
			
			if (tonerLevel > 100)
			{
				tonerLevel = 100;
			}
		}
		else if (tonerCurrentLevel == 0)
		{
			tonerLevel = TONER_VALUE_MIN;
		}
		else if (tonerCurrentLevel == TONER_VALUE_AT_LEAST_ONE)
		{
			tonerLevel = TONER_VALUE_AT_LEAST_ONE;
		}
		else
		{
			tonerLevel = TONER_VALUE_UNKNOWN;
		}
		
		return tonerLevel;
	}
	
	/**
	 * Compares the name at the colorant index with localized color words, ignoring case, and sets
	 * the shared fields; codes are black 0, yellow 1, magenta 2, cyan 3, green 5, red 6, white 7,
	 * blue 8, and 4 for an unmatched name.
	 */
	public void setTonerColorAndName(int colorantIndex, int suppliesType, Context con, HashMap<Integer, String> nameMap)
	{
		// A non-zero index missing from nameMap skips the color words and ends in the final
		// unknown branch.
		if (colorantIndex != 0 && nameMap.containsKey(colorantIndex))
		{
			if (nameMap.get(colorantIndex).equalsIgnoreCase(con.getString(R.string.act_snmp_msg_black))) {
				tonerName = con.getString(R.string.act_snmp_msg_Black);
				tonerColor = 0;
			}
			else if (nameMap.get(colorantIndex).equalsIgnoreCase(con.getString(R.string.act_snmp_msg_yellow))) {
				tonerName = con.getString(R.string.act_snmp_msg_Yellow);
				tonerColor = 1;
			}
			else if (nameMap.get(colorantIndex).equalsIgnoreCase(con.getString(R.string.act_snmp_msg_magenta))){
				tonerColor = 2;
				tonerName = con.getString(R.string.act_snmp_msg_Magenta);
			}
			else if (nameMap.get(colorantIndex).equalsIgnoreCase(con.getString(R.string.act_snmp_msg_cyan))){
				tonerColor = 3;
				tonerName = con.getString(R.string.act_snmp_msg_Cyan);
			}
			else if (nameMap.get(colorantIndex).equalsIgnoreCase(con.getString(R.string.act_snmp_msg_white))){
				tonerColor = 7;
				tonerName = con.getString(R.string.act_snmp_msg_White);
			}
			else if (nameMap.get(colorantIndex).equalsIgnoreCase(con.getString(R.string.act_snmp_msg_red))){
				tonerColor = 6;
				tonerName = con.getString(R.string.act_snmp_msg_Red);
			}
			else if (nameMap.get(colorantIndex).equalsIgnoreCase(con.getString(R.string.act_snmp_msg_green))){
				tonerColor = 5;
				tonerName = con.getString(R.string.act_snmp_msg_Green);
			}
			else if (nameMap.get(colorantIndex).equalsIgnoreCase(con.getString(R.string.act_snmp_msg_blue))){
				tonerColor = 8;
				tonerName = con.getString(R.string.act_snmp_msg_Blue);
			}
			else {
				tonerColor = 4;
				tonerName = con.getString(R.string.act_snmp_msg_unknown);
			}
		}
		else if (colorantIndex == 0 && Arrays.asList(TONER_MIB_INDEX).contains(suppliesType))
		{
			// With no colorant, the supply type alone picks a generic toner or ink label.
			tonerColor = 4;
			tonerName = con.getString(R.string.act_snmp_msg_Toner);
		}
		else if (colorantIndex == 0 && Arrays.asList(INK_MIB_INDEX).contains(suppliesType))
		{					
			tonerColor = 4;
			tonerName = con.getString(R.string.act_snmp_msg_Ink);
		}
		else 
		{
			tonerColor = 4;
			tonerName = con.getString(R.string.act_snmp_msg_unknown);
		}
	}

    public int getTonerNum() {
        return tonerNum;
    }

    public ArrayList<Toner> getTonerList() {
        return tonerList;
    }
}
