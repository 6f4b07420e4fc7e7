/*
 * Answers SNMP GET and GETNEXT requests over UDP through snmp4j, rebuilding its whole MIB table
 * from the "snmp.*" settings on every request, so a value changed with set() shows in the next
 * answer.
 */
package standin.device;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Stand-in for a network printer's SNMP v1 agent (SNMPv2-MIB system group, HOST-RESOURCES-MIB
 * device and printer rows, RFC 3805 Printer MIB supplies and colourants, the vendor service tag).
 * snmp4j does the SNMP work; this class only builds the MIB from the settings (keys "snmp.*", see
 * stubs/device.properties) on each request, so a test may change a value with set() between two
 * requests, e.g. set("snmp.errorState", "noPaper").
 */
public class SnmpAgent implements CommandResponder, AutoCloseable {
	/** hrPrinterDetectedErrorState bit names, RFC 2790, bit 0 = most significant bit of byte 0. */
	private static final String[] ERROR_BITS = { "lowPaper", "noPaper", "lowToner", "noToner",
			"doorOpen", "jammed", "offline", "serviceRequested", "inputTrayMissing",
			"outputTrayMissing", "markerSupplyMissing", "outputNearFull", "outputFull",
			"inputTrayEmpty", "overduePreventMaint" };

	private final Properties settings;
	private final Snmp snmp;
	private final OctetString engineId = new OctetString(MPv3.createLocalEngineID());

	private SnmpAgent(Properties settings) throws IOException {
		this.settings = settings;
		UdpAddress address = new UdpAddress(settings.getProperty("snmp.address", "127.0.0.1") + "/"
				+ settings.getProperty("snmp.port", "161"));
		snmp = new Snmp(new DefaultUdpTransportMapping(address));
		snmp.addCommandResponder(this);
		snmp.listen();
	}

	public static SnmpAgent start(Properties settings) throws IOException {
		return new SnmpAgent(settings);
	}

	public void set(String key, String value) {
		settings.setProperty(key, value);
	}

	public void close() throws IOException {
		snmp.close();
	}

	private String get(String key) {
		return settings.getProperty("snmp." + key, "");
	}

	private TreeMap<OID, Variable> mib() {
		TreeMap<OID, Variable> mib = new TreeMap<OID, Variable>();
		mib.put(new OID("1.3.6.1.2.1.1.1.0"), new OctetString(get("sysDescr")));
		mib.put(new OID("1.3.6.1.2.1.1.2.0"), new OID(get("sysObjectID")));
		mib.put(new OID("1.3.6.1.2.1.1.5.0"), new OctetString(get("sysName")));

		int dev = Integer.parseInt(get("hrDeviceIndex"));
		mib.put(new OID("1.3.6.1.2.1.25.3.2.1.2." + dev), new OID("1.3.6.1.2.1.25.3.1.5"));
		mib.put(new OID("1.3.6.1.2.1.25.3.2.1.5." + dev), new Integer32(Integer.parseInt(get("hrDeviceStatus"))));
		mib.put(new OID("1.3.6.1.2.1.25.3.5.1.1." + dev), new Integer32(Integer.parseInt(get("hrPrinterStatus"))));
		byte[] bits = new byte[2];
		for (String name : get("errorState").split(",")) {
			for (int bit = 0; bit < ERROR_BITS.length; bit++) {
				if (ERROR_BITS[bit].equals(name.trim())) {
					bits[bit / 8] |= (byte) (0x80 >> (bit % 8));
				}
			}
		}
		mib.put(new OID("1.3.6.1.2.1.25.3.5.1.2." + dev), new OctetString(bits));

		mib.put(new OID("1.3.6.1.2.1.43.5.1.1.17.1"), new OctetString(get("serialNumber")));
		// snmp.supply.N = colourant,type,maxCapacity,level (prtMarkerSuppliesTable row N, colourant row N)
		for (int n = 1; settings.containsKey("snmp.supply." + n); n++) {
			String[] row = get("supply." + n).split(",");
			mib.put(new OID("1.3.6.1.2.1.43.11.1.1.3.1." + n), new Integer32(n));
			mib.put(new OID("1.3.6.1.2.1.43.11.1.1.5.1." + n), new Integer32(Integer.parseInt(row[1].trim())));
			mib.put(new OID("1.3.6.1.2.1.43.11.1.1.8.1." + n), new Integer32(Integer.parseInt(row[2].trim())));
			mib.put(new OID("1.3.6.1.2.1.43.11.1.1.9.1." + n), new Integer32(Integer.parseInt(row[3].trim())));
			mib.put(new OID("1.3.6.1.2.1.43.12.1.1.4.1." + n), new OctetString(row[0].trim()));
		}
		mib.put(new OID("1.3.6.1.4.1.674.10898.1.1.1.0"), new OctetString(get("serviceTag")));
		// SNMP-FRAMEWORK-MIB snmpEngineID: a real agent's objects go on past the printer's.
		mib.put(new OID("1.3.6.1.6.3.10.2.1.1.0"), engineId);
		return mib;
	}

	@Override
	public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
		PDU request = event.getPDU();
		if (request == null || !get("community").equals(new String(event.getSecurityName()))) {
			return;
		}
		// Any other request type, such as a SetRequest, is dropped without a reply, unlike a real
		// SNMPv1 agent, which answers a set with an error status such as readOnly or noSuchName.
		if (request.getType() != PDU.GET && request.getType() != PDU.GETNEXT) {
			return;
		}
		TreeMap<OID, Variable> mib = mib();
		PDU response = (PDU) request.clone();
		response.setType(PDU.RESPONSE);
		for (int i = 0; i < response.size(); i++) {
			VariableBinding vb = response.get(i);
			Map.Entry<OID, Variable> found = request.getType() == PDU.GETNEXT
					? mib.higherEntry(vb.getOid())
					: (mib.containsKey(vb.getOid()) ? mib.floorEntry(vb.getOid()) : null);
			if (found == null) {
				// v1 has no exception values: the whole request fails with noSuchName.
				response = (PDU) request.clone();
				response.setType(PDU.RESPONSE);
				response.setErrorStatus(PDU.noSuchName);
				response.setErrorIndex(i + 1);
				break;
			}
			vb.setOid(found.getKey());
			vb.setVariable(found.getValue());
		}
		try {
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
					event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(),
					response, event.getMaxSizeResponsePDU(), event.getStateReference(),
					new StatusInformation());
			event.setProcessed(true);
		} catch (MessageException e) {
			System.err.println("SnmpAgent: " + e);
		}
	}
}
