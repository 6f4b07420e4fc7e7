/*
 * Reorders a list of document row maps by their "date" or "name" values. It builds new lists with
 * an insertion sort and reverses them for the opposite direction. The list given to the
 * constructor is not modified; changeOrder returns the reordered list, and a cmd outside 0 to 3
 * returns it unchanged.
 */
package com.selnenia.documenthub.documents;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class DocumentArray {

	private ArrayList<Map<String, Object>> data;
	
	public DocumentArray(ArrayList<Map<String, Object>> d) {
		data = d;
	}
	
	public ArrayList<Map<String, Object>> changeOrder(int cmd) {
		switch (cmd) {
		case 0: // 日付降順
			changeOrderByDate();
			break;
		case 1: // Name昇順
			changeOrderByName();
			break;
		case 2: // 日付昇順
			changeOrderByDate();
			rewind();
			break;
		case 3: // Name降順
			changeOrderByName();
			rewind();
			break;
		}
		return data;
	}
	
	/**
	 * Each map goes before the first one with an earlier date, so the newest come first and equal
	 * dates keep their input order. If any map lacks a date, the method returns and the order is
	 * left as it was.
	 */
	private void changeOrderByDate() {
		ArrayList<Map<String, Object>> newdata = new ArrayList<Map<String,Object>>();
		
		for(int i = 0; i < data.size(); i++) {
			Map<String, Object> map = data.get(i);
			Date date = (Date)map.get("date");
			if (date == null) {
				return;
			}
			
			int j = 0;
			for(j = 0; j < newdata.size(); j++) {
				Date d = (Date)newdata.get(j).get("date");
				if (date.compareTo(d) > 0) {
					break;
				}
			}
			newdata.add(j, map);
		}
		
		data = newdata;
	}

	/**
	 * Ascending by case-sensitive String.compareTo, so "Zeta" sorts before "alpha". Ties keep
	 * input order, and a missing name leaves the order unchanged.
	 */
	private void changeOrderByName() {
		ArrayList<Map<String, Object>> newdata = new ArrayList<Map<String,Object>>();
		
		for(int i = 0; i < data.size(); i++) {
			Map<String, Object> map = data.get(i);
			String name = (String)map.get("name");
			if (name == null) {
				return;
			}
			
			int j = 0;
			for(j = 0; j < newdata.size(); j++) {
				String n = (String)newdata.get(j).get("name");
				if (name.compareTo(n) < 0) {
					break;
				}
			}
			newdata.add(j, map);
		}
		
		data = newdata;
	}
	
	/**
	 * A plain reversal, so ties from the sorts above also come out reversed.
	 */
	private void rewind() {
		ArrayList<Map<String, Object>> newdata = new ArrayList<Map<String,Object>>();
		for(int i = 0; i < data.size(); i++) {
			Map<String, Object> map = data.get(i);
			newdata.add(0, map);
		}
		data = newdata;
	}
}
