/*
 * Parses one discovery XML message into its action, endpoint address, transport addresses and
 * supported service types. The constructor runs a single pull-parsing pass, and the accessors then
 * return what it found. Any field whose element was absent, or not reached before a parse error,
 * stays null. Only elements in the expected discovery or addressing namespaces are read.
 */
package moral;

import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

class CWSDiscoveryMessage
{
	private static final String NAMESPACE_DISCOVERY  = "http://schemas.xmlsoap.org/ws/2005/04/discovery";
	private static final String NAMESPACE_DEVPROF    = "http://schemas.xmlsoap.org/ws/2006/02/devprof";
	private static final String NAMESPACE_PRINT      = "http://schemas.microsoft.com/windows/2006/08/wdp/print";
	private static final String NAMESPACE_SCAN       = "http://schemas.microsoft.com/windows/2006/08/wdp/scan";
	private static final String NAMESPACE_ADDRESSING = "http://schemas.xmlsoap.org/ws/2004/08/addressing";


	private String      mAction  = null;
	private String      mAddress = null;
	private List<String> mXAddrs  = null;
	private List<String> mTypes   = null;

 	CWSDiscoveryMessage(String message)
 	{
 		parse(message);
 	}

 	private void parse(String message)
 	{
 		try
 		{
 			XmlPullParser parser = Xml.newPullParser();
 			parser.setInput(new StringReader(message));

 			int eventType = parser.getEventType();

            // Name and namespace of the most recent start tag; each text event is attributed to it
            // until the next start tag.
            String tagName = "";
            String namespace = "";
        	while (eventType != XmlPullParser.END_DOCUMENT)
        	{
                switch (eventType) 
                {
                case XmlPullParser.START_TAG:

                	tagName = parser.getName();
                	namespace = parser.getNamespace();
                	break;

                case XmlPullParser.TEXT:
                {
                	String text = parser.getText();
                	// Whitespace between tags arrives as text and is skipped here.
                	if(text.trim().length() == 0)
                	{
                		// none values.
                		break;
                	}

                	if("XAddrs".equals(tagName) && NAMESPACE_DISCOVERY.equals(namespace))
                	{
                		// XAddrs is a whitespace-separated list, so two addresses separated by a
                		// space give two entries; Arrays.asList returns a fixed-size list, so
                		// callers cannot add to or remove from it.
                		mXAddrs = Arrays.asList(text.trim().split("\\s+"));
                	}
                	else if("Types".equals(tagName) && NAMESPACE_DISCOVERY.equals(namespace))
                	{
                		mTypes = new ArrayList<String>();

                		// Each type is a prefixed qualified name, and its prefix is resolved
                		// against the namespaces in scope at this point of the document.
                		String serviceTypes[] = text.trim().split("\\s+");
                		for(String serviceType : serviceTypes)
                		{
                			String moralServiceType = null;

                			String qname[] = serviceType.split(":");
                			// A type without a prefix is dropped. For example, with wprt bound to
                			// the print namespace, "wprt:PrintDeviceType" becomes "Print"; since
                			// unsupported types are dropped too, mTypes can end up empty.
                			if(qname.length > 1)
                			{
                				String ns = parser.getNamespace(qname[0]);
                				String localName = qname[1];

                				moralServiceType = toMoralServiceType(ns, localName);
                			}

                			if(moralServiceType != null)
                			{
                				// Moralがサポートしているサービスタイプの場合のみ
                				mTypes.add(moralServiceType);
                			}
                		}
                	}
                	else if("Address".equals(tagName) && NAMESPACE_ADDRESSING.equals(namespace))
                	{
                		mAddress = text.trim();
                	}
                	else if("Action".equals(tagName) && NAMESPACE_ADDRESSING.equals(namespace))
                	{
                		mAction = text.trim();
                	}
                	break;
                }
                default:
                	break;
                }

                eventType = parser.next();
        	}
 		}
 		catch (Exception e)
 		{
 			// A parse failure is logged, not thrown, and fields set before it keep their values.
 			CLog.e(e.getMessage(), e);
		}
 	}

    /**
     * Maps the scan and print device types to "Scan" and "Print"; any other namespace and name
     * pair gives null.
     */
    private String toMoralServiceType(String ns, String localName)
    {
    	String ret = null;
    	if(NAMESPACE_SCAN.equals(ns) && "ScanDeviceType".equals(localName))
    	{
    		ret = "Scan";
    	}
    	else if(NAMESPACE_PRINT.equals(ns) && "PrintDeviceType".equals(localName))
    	{
    		ret = "Print";
    	}
    	return ret;
    }

 	String action()
 	{
 		return mAction;
 	}

 	String address()
 	{
 		return mAddress;
 	}

 	List<String> types()
 	{
 		return mTypes;
 	}

 	List<String> xAddrs()
 	{
 		return mXAddrs;
 	}
}
