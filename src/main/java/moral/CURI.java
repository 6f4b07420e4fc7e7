/*
 * Keeps a URI as its text pieces (scheme, separators, user info, host, port, path) together with a
 * resolved host address, a host kind and a numeric port. Instances come only from the two create()
 * factories. One parses a string with a regex and throws IllegalArgumentException when the string
 * does not match. The other assembles a URI from scheme, host, port and path. Both fill the same
 * fields, so toStringForHttpRequest() can join the pieces back together in either case. Host
 * resolution goes through InetAddress.getByName, which may perform a DNS lookup for a name.
 */
package moral;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URI管理クラス.
 */
final class CURI {

	private String mOriginalUriString = null;
	private String mScheme = null;
	private String mSchemeSuffix = null;
	private String mAuthorityPrefix = null;
	private String mUserInfo = null;
	private String mUserInfoSuffix = null;
	private String mHost = null;
	private String mPortPrefix = null;
	private String mPort = null;
	private String mPath = null;

	private InetAddress mHostAddress = null;
	private EHostType mHostType = EHostType.UNKNOWN;
	private int mPortInt = -1;


	enum EHostType {
		IPV4ADDRESS,
		IPV6ADDRESS,
		DOMAINNAME,
		//解析に失敗した場合
		UNKNOWN,
	}


	private CURI(String uriString) {
		parse(uriString);
	}


	private CURI(String scheme, String host, int port, String path) {
		build(scheme, host, port, path);
	}


	/**
	 * 引数として渡されたURI構成内容から, URIを構成する.
	 * 
	 * URIフォーマットは以下の形式をとる.
	 * 
	 * "{scheme}://{host}:{port}{path}"
	 * 
	 * ホスト名はIPv4アドレス/IPv6アドレス/ドメイン名いずれでも可能. ホスト名の名前解決ができない場合,
	 * ドメイン名として扱う.
	 *
	 * @param scheme  指定スキーム (ex: http, https, etc.)
	 * @param host    ホスト名
	 * @param port    ポート番号
	 * @param path    指定パス
	 */
	private void build(String scheme, String host, int port, String path) {
		// Cleared so that toString() rebuilds the text from the pieces instead of returning a
		// parsed original.
		mOriginalUriString = null;

		if (host == null || host.length() == 0) {
			mHostType = EHostType.UNKNOWN;
			mHostAddress = null;
		} else {
			try {
				// A host ending in "%25" plus zone characters, optionally followed by "]", has
				// "%25" turned into "%" before lookup. For example, "fe80::1%25eth0" becomes
				// "fe80::1%eth0".
				if (host.matches(".*\\%25[\\w\\-\\.\\~]+(\\])?$")) {
					// ZoneID付きの場合
					mHostAddress = InetAddress.getByName(host.replace("%25", "%"));
				} else {
					mHostAddress = InetAddress.getByName(host);
				}

				if (mHostAddress instanceof Inet4Address) {
					mHostType = EHostType.IPV4ADDRESS;
				} else if (mHostAddress instanceof Inet6Address) {
					mHostType = EHostType.IPV6ADDRESS;
				} else {
					mHostType = EHostType.UNKNOWN;
				}
			} catch (UnknownHostException ex) {
				// Unlike parse(), a lookup failure here marks the host as DOMAINNAME and keeps the
				// given text. parse() marks the same failure as UNKNOWN.
				CLog.w(ex.getMessage());
				mHostType = EHostType.DOMAINNAME;
				mHostAddress = null;
			}
		}

		mPortInt = port;

		mScheme = scheme;

		mSchemeSuffix = ":";

		mUserInfo = null;
		mUserInfoSuffix = null;

		switch (mHostType) {
		case IPV4ADDRESS:
			mAuthorityPrefix = "//";
			mHost = mHostAddress.getHostAddress();
			break;
		case IPV6ADDRESS:
			mAuthorityPrefix = "//";
			mHost = "[" + mHostAddress.getHostAddress() + "]";
			break;
		case DOMAINNAME:
			mAuthorityPrefix = "//";
			mHost = host;
			break;
		default:
			mAuthorityPrefix = null;
			mHost = null;
		}

		// The port text is left out when the port is negative or is the default for http or https.
		// For example, https with 443 gives no ":443", but https with 8443 gives ":8443". mPortInt
		// keeps the given value in both cases.
		if (port < 0 ||
			("http".equals(scheme) && port == CDevice.HTTP_PORT_DEFAULT) ||
			("https".equals(scheme) && port == 443)) {
			mPortPrefix = null;
			mPort = null;
		} else {
			mPortPrefix = ":";
			mPort = "" + port;
		}

		mPath = path;
	}


	/**
	 * CURIクラスのインスタンスを取得する.
	 * 
	 * @param uri  URI文字列
	 * @return     CURIインスタンス.
	 * @throws IllegalArgumentException
	 *           {@code uri}文字列がURIフォーマットで無い場合.
	 */
	static CURI create(String uri) {
		return new CURI(uri);
	}


	/**
	 * CURIクラスのインスタンスを取得する.
	 *
	 * @param scheme  指定スキーム (ex: http, https, etc.)
	 * @param host    ホスト名
	 * @param port    ポート番号
	 * @param path    指定パス
	 */
	static CURI create(String scheme, String host, int port, String path) {
		return new CURI(scheme, host, port, path);
	}


	private static <T> T defaultIfNull(T target, T defaultValue) {
		return (target == null ? defaultValue : target);
	}


	/**
	 * 引数として渡されたURI文字列を解析する.
	 * 
	 * URIフォーマットは以下の形式をとっていなければならない.
	 * 
	 * "{scheme}://{user-info}@{host}:{port}{path}"
	 * 
	 * ホスト名はIPv4アドレス/IPv6アドレス/ドメイン名いずれでも可能. 名前解決ができない場合,
	 * ホスト種別は不明として扱う.
	 *
	 * @param uri  解析対象のURI文字列
	 * @throws IllegalArgumentException
	 *           正規表現マッチやURIとしては無い場合にthrowされる.
	 */
	private void parse(String uri) {
		mOriginalUriString = uri;

		final String uriRegEx = "^\\s*([\\w\\+\\-\\.]+)(\\:)(?:(\\/\\/+)(?:([^\\/\\?\\#\\@]+)(\\@))?(\\[[^\\]]+\\]|[^\\[\\/\\?\\#\\:][^\\/\\?\\#\\:]*)(?:(\\:)(\\d+))?)?(.*)$";
		// サンプル: [1]=scheme, [2]=":", [3]="//", [4]="[userInfo]" [5]="@"
		//			[6]=(address), [7]=":", [8]="[port]", [9]="[path]"
		Matcher m = Pattern.compile(uriRegEx).matcher(uri);
		if (!m.matches() || m.groupCount() != 9) {
			throw new IllegalArgumentException("URI string is invalid.");
		}

		mScheme = m.group(1);
		mSchemeSuffix = m.group(2);
		mAuthorityPrefix = m.group(3);
		mUserInfo = m.group(4);
		mUserInfoSuffix = m.group(5);
		mHost = m.group(6);
		mPortPrefix = m.group(7);
		mPort = m.group(8);
		mPath = m.group(9);

		//
		//ホストURIのad-hoc検査
		//
		if (mHost == null || mHost.length() == 0) {
			mHostType = EHostType.UNKNOWN;
			mHostAddress = null;
		} else if (mHost.matches("^\\[.*\\]$")) {
			try {
				if (mHost.matches("^\\[.*\\%25[\\w\\-\\.\\~]+\\]$")) {
					// ZoneID付きの場合
					mHostAddress = InetAddress.getByName(mHost.replace("%25", "%"));
				} else {
					mHostAddress = InetAddress.getByName(mHost);
				}
				mHostType = EHostType.IPV6ADDRESS;
			} catch (UnknownHostException ex) {
				CLog.w(ex.getMessage());
				mHostType = EHostType.UNKNOWN;
			}
		} else if (mHost.matches("^(?:\\d+\\.){3}\\d+$")) {
			try {
				mHostAddress = InetAddress.getByName(mHost);
				mHostType = EHostType.IPV4ADDRESS;
			} catch (UnknownHostException ex) {
				CLog.w(ex.getMessage());
				mHostType = EHostType.UNKNOWN;
			}
		} else {
			try {
				// URLDecoder turns %XX sequences into characters and also turns "+" into a space.
				String decodedHost = URLDecoder.decode(mHost, "UTF-8");
				mHostAddress = InetAddress.getByName(decodedHost);
				mHostType = EHostType.DOMAINNAME;
			} catch (UnknownHostException ex) {
				CLog.w(ex.getMessage());
				mHostType = EHostType.UNKNOWN;
			} catch (UnsupportedEncodingException ex) {
				CLog.e(ex.getMessage());
				mHostType = EHostType.UNKNOWN;
			}
		}

		// The regex allows only digits here, so the -1 fallback is reached when there is no port
		// or when the digits overflow an int, as "99999999999" does.
		if (mPort == null) {
			mPortInt = -1;
		} else {
			try {
				mPortInt = Integer.parseInt(mPort);
			} catch (NumberFormatException ex) {
				mPortInt = -1;
			}
		}

		// An explicit port is kept as parsed. Otherwise http takes CDevice.HTTP_PORT_DEFAULT,
		// https takes 443, and any other scheme stays at -1. mPort stays null, so no port is added
		// to the rebuilt text.
		if (mPortInt != -1) {
			return;
		}
		if ("http".equals(mScheme)) {
			mPortInt = CDevice.HTTP_PORT_DEFAULT;
		} else if ("https".equals(mScheme)) {
			mPortInt = 443;
		}
	}


	String host() {
		return mHost;
	}


	InetAddress hostAddress() {
		return mHostAddress;
	}


	EHostType hostType() {
		return mHostType;
	}


	/**
	 * Null when there is no address or the address belongs to the other family.
	 */
	Inet4Address hostV4Address() {
		return (mHostAddress != null && mHostAddress instanceof Inet4Address) ? ((Inet4Address)mHostAddress) : null;
	}


	Inet6Address hostV6Address() {
		return (mHostAddress != null && mHostAddress instanceof Inet6Address) ? ((Inet6Address)mHostAddress) : null;
	}


	int port() {
		return mPortInt;
	}


	String scheme() {
		return mScheme;
	}


	@Override
	public String toString() {
		// A parsed URI returns its input exactly as given. A built one is reassembled from its
		// pieces.
		if (mOriginalUriString != null) {
			return mOriginalUriString;
		}
		return toStringForHttpRequest();
	}


	/**
	 * HTTPリクエスト用のURI文字列を生成する.
	 * ホストがIPv6リンクローカルアドレスの場合, ScopeIDを "%25" 付きの数値表記で再構成する.
	 * 
	 * @return HTTPリクエスト用のURI文字列.
	 */
	String toStringForHttpRequest() {
		StringBuilder sb = new StringBuilder();
		// Missing pieces become empty strings, so absent parts and their separators drop out of
		// the result.
		sb.append(defaultIfNull(mScheme, ""));
		sb.append(defaultIfNull(mSchemeSuffix, ""));
		sb.append(defaultIfNull(mAuthorityPrefix, ""));
		sb.append(defaultIfNull(mUserInfo, ""));
		sb.append(defaultIfNull(mUserInfoSuffix, ""));

		// IPv6リンクローカルアドレスは [] で囲み, Scope表記をする
		if (mHostType == EHostType.IPV6ADDRESS && hostV6Address() != null && hostV6Address().isLinkLocalAddress() && hostV6Address().getHostAddress() != null) {
			sb.append("[");
			sb.append(hostV6Address().getHostAddress().split("%")[0]);
			sb.append("%25" + hostV6Address().getScopeId());
			sb.append("]");
		} else {
			sb.append(defaultIfNull(mHost, ""));
		}

		sb.append(defaultIfNull(mPortPrefix, ""));
		sb.append(defaultIfNull(mPort, ""));
		sb.append(defaultIfNull(mPath, ""));

		return sb.toString();
	}
}
