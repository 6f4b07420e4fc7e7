/*
 * Walks an SNMPv1 MIB subtree with repeated GETNEXT requests, each seeded with the OID returned by
 * the previous one, and collects every binding that stays under the root OID. The walk ends
 * normally on noSuchName or on leaving the subtree. A timeout, any other error status, an
 * exception binding, or an I/O or argument failure all become SnmpException. One Snmp session
 * serves the whole walk and is closed in finally.
 */
package com.selnenia.documenthub.snmp;

import java.io.IOException;
import java.util.ArrayList;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

//Officially explained as "structures that let's you accsess managed object".
//Picks up all the tree of MIB.
public class MibTreePicker {
    //デフォルトメンバ変数
    final String snmpPort = "161";
    /**
     * With a 2000 ms timeout and 3 retries, each unanswered step is tried four times, about 8
     * seconds, before the walk fails, and every step of the walk can incur this separately.
     */
    final long timeout = 2000;
    final int retries = 3;
    private long start;
    private long stop;
    private Integer time;
    private Integer threadId;
    private final String TAG = "MibTreePicker";
    public ArrayList<VariableBinding> snmpWalk(String _oid, String _ip, String _com) throws SnmpException{
        OID rootOID; //MIBツリーのルートOID
        PDU reqPdu = new PDU(); //リクエスト
        rootOID = new OID(_oid); //Root OID
        threadId = (int)(Thread.currentThread().getId());
        ArrayList<VariableBinding> vbList = new ArrayList<>();
        OctetString community = new OctetString(_com); //コミュニティ名
        Snmp snmp = null;
        try {
            UdpAddress address = new UdpAddress(_ip + "/" + snmpPort); //宛先
            CommunityTarget target= new CommunityTarget();
            target.setVersion(SnmpConstants.version1);
            target.setAddress(address);
            target.setCommunity(community);
            target.setTimeout(timeout);
            target.setRetries(retries);
            VariableBinding oidvb = new VariableBinding(rootOID);
            reqPdu.add(oidvb); //リクエストに追加
            // The first request is a GETNEXT on the root itself, so the first answer is the first
            // object after the root, and a value stored exactly at the root OID is not returned.
            reqPdu.setType(PDU.GETNEXT); //GETNEXT Request:0xa1
            DefaultUdpTransportMapping dutm = new DefaultUdpTransportMapping();
            snmp = new Snmp(dutm);
            snmp.listen();
            while (true) {
                //通信する
                ResponseEvent response = snmp.getNext(reqPdu, target);
                PDU resPdu = response.getResponse();
                // In SNMPv1, running past the agent's last object returns noSuchName, which
                // ends the walk with the values collected so far.
                if (resPdu != null && resPdu.getErrorStatus() == PDU.noSuchName) {
                    break;
                }
                // Once noSuchName has been handled, a null response (all retries timed out) or any
                // other error status aborts the whole walk, and bindings collected so far are not
                // returned.
                if (resPdu == null || resPdu.getErrorStatus() != 0) {
                    throw new SnmpException();
                }
                //vbとは、OIDと値のペア
                VariableBinding vb = resPdu.get(0);
                OID currentOID = vb.getOid();
                // A binding carrying an exception value aborts the walk rather than ending it.
                if(vb.isException())
                    throw new SnmpException();
                // For example, with root 1.3.6.1.2.1.1 a response at 1.3.6.1.2.1.2.1.0 fails the
                // prefix check, so the walk stops without adding it.
                if (!isSubTree(rootOID,currentOID)){
                    //ルートOIDの配下を外れたら終了
                    break;
                }
                //値をListに追加
                vbList.add(vb);
                // A fresh PDU is built for each step so the next request carries only the last OID
                // instead of piling up bindings from earlier steps.
                reqPdu = new PDU();
                reqPdu.setType(PDU.GETNEXT);
                reqPdu.addOID(new VariableBinding(currentOID)); //次のRequestを設定
            }
        } catch (IOException e) {
            // IOException and IllegalArgumentException, such as from an unparsable address, both
            // reach callers as SnmpException, the only checked exception the walk declares.
            throw new SnmpException();
        } catch (IllegalArgumentException e2){
            throw new SnmpException();
        } finally {
            //失敗時もソケットを閉じる
            if (snmp != null) {
                try {
                    snmp.close();
                } catch (IOException e) {
                }
            }
        }
        return vbList;
    }

    public boolean isSubTree(OID rootOID, OID currentOID){
        boolean foundSubTree = true;
        if(rootOID.leftMostCompare(rootOID.size(), currentOID) != 0) //RootOIDの配下でない
            foundSubTree = false;
        return foundSubTree;
    }
}
