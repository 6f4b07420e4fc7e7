/*
 * Performs a single SNMPv1 GET for one OID on UDP port 161 with a 1-second timeout and one retry,
 * returning the first binding of the response. A missing response or a nonzero error status
 * becomes SnmpException, while I/O and argument errors are rethrown as new exceptions of the same
 * types. A fresh Snmp session and UDP transport are opened for each call and closed in finally, so
 * nothing is held between calls.
 */
package com.selnenia.documenthub.snmp;

import java.io.IOException;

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
//Picks up only one value.
public class MibPicker {
    //デフォルトメンバ変数
    final String snmpPort = "161";
    /**
     * The timeout is in milliseconds; with one retry, an unresponsive agent is tried twice, about
     * two seconds in all, before the call gives up.
     */
    final long timeout = 1000;
    final int retries = 1;

    public VariableBinding snmpGet(String _oid, String _ip, String _com) throws SnmpException, IOException{
        PDU reqPdu = new PDU(); //リクエスト
        OctetString community = new OctetString(_com); //コミュニティ名
        VariableBinding vb;
        Snmp snmp = null;
        try {
            UdpAddress address = new UdpAddress(_ip + "/" + snmpPort); //宛先
            CommunityTarget target= new CommunityTarget();
            target.setVersion(SnmpConstants.version1);
            target.setAddress(address);
            target.setCommunity(community);
            target.setTimeout(timeout);
            target.setRetries(retries);
            OID oid = new OID(_oid); //取得対象のOID
            vb = new VariableBinding(oid);
            reqPdu.add(vb); //リクエストに追加
            reqPdu.setType(PDU.GET); //GET Request:0xa0
            DefaultUdpTransportMapping dutm = new DefaultUdpTransportMapping();
            snmp = new Snmp(dutm);
            // The session must be listening before get so the transport can receive the reply on
            // its socket.
            snmp.listen();
            ResponseEvent response;
            response = snmp.get(reqPdu, target);
            PDU resPdu = response.getResponse();
            // SNMP4J gives a null response when every attempt timed out.
            if (resPdu == null || resPdu.getErrorStatus() != 0) {
                throw new SnmpException();
            }
            // Only one OID was requested, so index 0 holds its answer.
            vb = resPdu.get(0);
        } catch (IOException e) {
            throw new IOException();
        } catch (IllegalArgumentException e2){
            throw new IllegalArgumentException();
        } finally {
            //失敗時もソケットを閉じる
            if (snmp != null) {
                try {
                    snmp.close();
                } catch (IOException e) {
                }
            }
        }
        return vb;
    }
}
