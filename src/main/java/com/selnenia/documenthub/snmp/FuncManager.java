/*
 * Wraps MibTreePicker's SNMP walk and reduces the returned bindings to Java values: integers,
 * strings passed through Converter.encode, or hex text of octet values, each filtered by
 * Syntax.isCorrectSyntax. Each shape comes in two forms: the plain methods log a walk failure and
 * return an empty result, while the ErrorNotice methods let SnmpException reach the caller. The
 * getFirst methods take the first element or "", and the getIndexAnd methods key values by the
 * last arc of each OID. Every method creates its own MibTreePicker, so no state is shared between
 * calls.
 */
package com.selnenia.documenthub.snmp;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

//Fetches MIB trees by SNMPWALK and converts their values
public class FuncManager {
    private static String TAG = "FuncManager";


    //**return mib tree(Integer)**

    public ArrayList<Integer> getIntMibTree(String oid, String ip, String community){
        // Starts as an empty list so that when snmpWalk throws and the assignment never happens,
        // the finally loop runs over nothing and an empty list is returned.
        ArrayList<VariableBinding> vbList = new ArrayList<>();
        MibTreePicker mtp = new MibTreePicker();
        ArrayList<Integer> intList = new ArrayList<>();
        try {
            vbList = mtp.snmpWalk(oid, ip, community);
        } catch (SnmpException e) {
            Log.e(TAG, "Exception is occured during SNMP walk.");
        } finally {
            // The loop sits in finally so it runs after both success and a logged failure;
            // bindings not matching "int" are dropped, so the result can be shorter than the walk.
            for (Integer i = 0; i < vbList.size(); i++) {
                VariableBinding vb = vbList.get(i);
                if (Syntax.isCorrectSyntax(vb, "int"))
                    intList.add(vb.getVariable().toInt());
            }
        }
        return intList;
    }
    //**return mib tree(String)**
    public ArrayList<String> getStringMibTree(String oid, String ip, String community) {
        ArrayList<VariableBinding> vbList = new ArrayList<>();
        MibTreePicker mtp = new MibTreePicker();
        ArrayList<String> strList = new ArrayList<>();
        try {
            vbList = mtp.snmpWalk(oid, ip, community);
        } catch (SnmpException e) {
            Log.e(TAG, "Exception is occured during SNMP walk.");
        } finally {
            for (Integer i = 0; i < vbList.size(); i++) {
                VariableBinding vb = vbList.get(i);
                // When a value's string form is colon-separated hex such as "41:42",
                // Converter.encode decodes it as Shift-JIS ("AB"); ordinary text is returned
                // unchanged.
                if (Syntax.isCorrectSyntax(vb, "String"))
                    strList.add(Converter.encode(vb.getVariable().toString()));
            }
        }
        return strList;
    }

    //**return mib tree(BitString)**
    public ArrayList<String> getBitMibTree(String oid, String ip, String community){
        ArrayList<VariableBinding> vbList = new ArrayList<>();
        MibTreePicker mtp = new MibTreePicker();
        ArrayList<String> bitList = new ArrayList<>();
        try {
            vbList = mtp.snmpWalk(oid, ip, community);

        } catch (SnmpException e) {
            Log.e(TAG, "Exception is occured during SNMP walk.");
        } finally {
            for (Integer i = 0; i < vbList.size(); i++) {
                VariableBinding vb = vbList.get(i);
                // Values passing the "bits" check are cast to OctetString and rendered as hex
                // text, which Converter.toBinary can later turn into 8-bit strings.
                if (Syntax.isCorrectSyntax(vb, "bits"))
                    bitList.add(((OctetString) vb.getVariable()).toHexString());
            }
        }
        return bitList;
    }
    //int型とわかっているTreeIndexを返す
    //return TreeIndex with integer
    public ArrayList<Integer> getIntMibTreeErrorNotice(String oid, String ip, String community) throws SnmpException{
        // Unlike getIntMibTree, a failed walk propagates as SnmpException, so callers can tell an
        // unreachable agent from a subtree with no integer values.
        MibTreePicker mtp = new MibTreePicker();
        ArrayList<VariableBinding> vbList = mtp.snmpWalk(oid, ip, community);
        ArrayList<Integer> intList = new ArrayList<>();
        for(Integer i = 0; i < vbList.size(); i++){
            VariableBinding vb = vbList.get(i);
            if(Syntax.isCorrectSyntax(vb, "int"))
                intList.add(vb.getVariable().toInt());
        }
        return intList;
    }
    //String型とわかっているTreeIndexを返す
    //return TreeIndex with String
    public ArrayList<String> getStringMibTreeErrorNotice(String oid, String ip, String community) throws SnmpException{
        // Same filtering and Shift-JIS handling as getStringMibTree, but walk failures are not
        // caught.
        MibTreePicker mtp = new MibTreePicker();
        ArrayList<VariableBinding> vbList = mtp.snmpWalk(oid, ip, community);
        ArrayList<String> strList = new ArrayList<>();

        for(Integer i = 0; i < vbList.size(); i++) {
            VariableBinding vb = vbList.get(i);
            if(Syntax.isCorrectSyntax(vb, "String"))
                strList.add(Converter.encode(vb.getVariable().toString()));
        }
        return strList;
    }
    //**getBitMibTreeErrorNotice(oid, ip, community) **
    public ArrayList<String> getBitMibTreeErrorNotice(String oid, String ip, String community) throws SnmpException{
        // Same as getBitMibTree except that walk failures reach the caller.
        MibTreePicker mtp = new MibTreePicker();
        ArrayList<VariableBinding> vbList = mtp.snmpWalk(oid, ip, community);
        ArrayList<String> bitList = new ArrayList<>();
        for(Integer i = 0; i < vbList.size(); i++) {
            VariableBinding vb = vbList.get(i);
            if(Syntax.isCorrectSyntax(vb, "bits"))
                bitList.add(((OctetString) vb.getVariable()).toHexString());
        }
        return bitList;
    }

    //戻り値を1つ
    //一箇所しか変更することはないMIB木ではこちらを使えば楽
    //only 1 return value
    public String getFirstStringMib(String oid, String ip, String community){
        // Because getStringMibTree swallows walk failures, "" here means either the walk failed or
        // no String value existed.
        ArrayList<String> list = getStringMibTree(oid, ip, community);
        return (list.size() > 0) ? list.get(0) : "";
    }
    //**getFirstBitMib(oid, ip, community) **
    public String getFirstBitMib(String oid, String ip, String community){
        ArrayList<String> list = getBitMibTree(oid, ip, community);
        return (list.size() > 0) ? list.get(0) : "";
    }
    /**
     * Still returns "" for a subtree with no String values, but a failed walk throws instead.
     */
    public String getFirstStringMibErrorNotice(String oid, String ip, String community) throws SnmpException{
        ArrayList<String> list = getStringMibTreeErrorNotice(oid, ip, community);
        return (list.size() > 0) ? list.get(0) : "";
    }
    public String getFirstBitMibErrorNotice(String oid, String ip, String community) throws SnmpException{
        ArrayList<String> list = getBitMibTreeErrorNotice(oid, ip, community);
        return (list.size() > 0) ? list.get(0) : "";
    }

    //**送り先tableIndex毎にMIB値を出力**
    public HashMap<Integer, Integer> getIndexAndIntValueErrorNotice(String oid, String ip, String community) throws SnmpException{
        // Keys each integer value by the last arc of its OID; for example, a binding whose OID
        // ends in .1.3 with value 40 becomes the entry 3 → 40.
        MibTreePicker mtp = new MibTreePicker();
        HashMap<Integer, Integer> map = new HashMap<>();
        ArrayList<VariableBinding> vbList = mtp.snmpWalk(oid, ip, community);
        for(Integer i = 0; i < vbList.size(); i++) {
            VariableBinding vb = vbList.get(i);
            if(Syntax.isCorrectSyntax(vb, "int")) {
                String[] delOid = vb.getOid().toString().split("\\."); //.は正規表現では任意の1文字
                Integer value = 0;
                if(delOid.length > 0)
                    value = Integer.valueOf(delOid[delOid.length-1]);
                // Two bindings ending in the same arc map to the same key, and HashMap keeps only
                // the later value.
                map.put(value,vb.getVariable().toInt());
            }
        }
        return map;
    }
    public HashMap<Integer, String> getIndexAndStringValueErrorNotice(String oid, String ip, String community) throws SnmpException{
        MibTreePicker mtp = new MibTreePicker();
        HashMap<Integer, String> map = new HashMap<>();
        ArrayList<VariableBinding> vbList = mtp.snmpWalk(oid, ip, community);
        for(Integer i = 0; i < vbList.size(); i++) {
            VariableBinding vb = vbList.get(i);
            if(Syntax.isCorrectSyntax(vb, "String")) {
                String[] delOid = vb.getOid().toString().split("\\."); //.は正規表現では任意の1文字
                Integer value = 0;
                if(delOid.length > 0)
                    value = Integer.valueOf(delOid[delOid.length-1]);
                // Same keying as getIndexAndIntValueErrorNotice, with the value passed through
                // Converter.encode.
                map.put(value,Converter.encode(vb.getVariable().toString()));
            }
        }
        return map;
    }

}
