/*
 * Describes an HTTP authentication scope whose realm lists the required mailbox authentication
 * types as four-character codes between a prefix ending in a colon and an at sign. Scopes built
 * from a type list accept any host and port. match scores another such scope by shared scheme and
 * shared types, so the credentials provider can pick the stored scope that best fits a server
 * challenge.
 */
package moral;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.auth.AuthScope;
import org.apache.http.util.LangUtils;

class CMailboxAuthScope extends AuthScope
{
	enum	EMailboxAuthType {
		KEY_OPERATOR_AUTH									("0003", 1),
		MAILBOX_PASSWORD_AND_CASUAL_OPERATOR_ANY_AUTH		("0070", 2),
		CASUAL_OPERATOR_OWN_AUTH							("000c", 3),
		CASUAL_OPERATOR_ANY_AUTH							("0030", 4),
		MAILBOX_PASSWORD_AUTH								("0040", 5);

		private final String	mBitString;
		private final int 		mPriority;		// 個別認証情報の優先度。番号が大きいほど優先度が高い。

		EMailboxAuthType(String in_bitString, int in_priority) {
			mBitString  = in_bitString;
			mPriority = in_priority;
		}

		/**
		 * Compares ignoring case, and returns null for a code that no constant uses.
		 */
		static	EMailboxAuthType	bitStringToEnum(String in_bitString) {
			EMailboxAuthType[] 	authTypeEnumValues = EMailboxAuthType.values();
			for(EMailboxAuthType authTypeEnum : authTypeEnumValues) {
				if(authTypeEnum.bitString().equalsIgnoreCase(in_bitString)) {
					return authTypeEnum;
				}
			}
			return null;
		}

		static int	maxPriority() {
			int maxPriority = 0;
			EMailboxAuthType[] 	authTypeEnumValues = EMailboxAuthType.values();
			for(EMailboxAuthType authTypeEnum : authTypeEnumValues) {
				if(authTypeEnum.priority() > maxPriority) {
					maxPriority = authTypeEnum.priority();
				}
			}
			return maxPriority;
		}

		String	bitString() {
			return mBitString;
		}

		int		priority() {
			return mPriority;
		}
	}

	CMailboxAuthScope(AuthScope in_authScope) {
		super(in_authScope);
	}

	CMailboxAuthScope(EMailboxAuthType[] in_authTypes, String in_schme) {
		super(ANY_HOST, ANY_PORT, createRealmString(in_authTypes), in_schme);
	}

	/**
	 * Example: KEY_OPERATOR_AUTH and MAILBOX_PASSWORD_AUTH give 0:00030040@, and null or empty
	 * input gives 0:@.
	 */
	private	static String	createRealmString(EMailboxAuthType[] in_authTypes) {
		StringBuilder	realmStringBuilder = new StringBuilder();
		realmStringBuilder.append("0:");
		if(in_authTypes != null) {
			for(EMailboxAuthType authType : in_authTypes) {
				realmStringBuilder.append(authType.bitString());
			}
		}
		realmStringBuilder.append("@");
		return realmStringBuilder.toString();
	}

	/**
	 * A matching scheme adds 1, and each type both realms share adds 2 to the power of its
	 * priority. For example, the same scheme plus both casual-operator types gives 1 + 8 + 16 =
	 * 25. The method returns -1 for a scope of another class, for a differing explicit scheme, or
	 * when no type is shared.
	 */
	public int match(AuthScope authScope) {
		int largestFactor = -1;
		if (authScope instanceof CMailboxAuthScope) {
			int factor = 0;

			if (LangUtils.equals(this.getScheme(), authScope.getScheme())) {
				factor = factor + (int)Math.pow(2.0D, 0.0D);
			} else if (this.getScheme() != ANY_SCHEME && authScope.getScheme() != ANY_SCHEME) {
				largestFactor = -1;
				return largestFactor;
			}

			boolean realmMatch = false;

			List<EMailboxAuthType> checkTypes = ((CMailboxAuthScope)authScope).realmAuthTypes();
			List<EMailboxAuthType> thisTypes  = realmAuthTypes();

			for(EMailboxAuthType thisType : thisTypes) {
				if(checkTypes.contains(thisType)) {
					realmMatch = true;
					factor = factor + (int)Math.pow(2.0D, thisType.priority());
				}
			}
			if(!realmMatch) {
				largestFactor = -1;
			} else {
				largestFactor = factor;
			}
		}
		return largestFactor;
	}

	/**
	 * Picks the type with the highest priority in the realm, or returns null if no code in it is
	 * recognized.
	 */
	EMailboxAuthType	realmAuthType() {
		int 				largestPriority 	= -1;
		EMailboxAuthType 	largestTypeMember 	= null;
		for(EMailboxAuthType thisType : realmAuthTypes()) {
			if(thisType.priority() > largestPriority) {
				largestPriority   = thisType.priority();
				largestTypeMember = thisType;
			}
		}
		return largestTypeMember;
	}

	List<EMailboxAuthType>	realmAuthTypes() {
		String 					realm    = getRealm();
		List<EMailboxAuthType> 	authTypes = new ArrayList<EMailboxAuthType>();

		if(realm != null) {
			// realmからそれぞれの認証種別に応じたbitStringのみを取り出す。(先頭の":"まで、これに続く"@"以降は削除。)
			realm = realm.replaceFirst("^.*?:", "").replaceFirst("@.*$", "");

			// The lookahead splits wherever the remaining text has a length that is a multiple of
			// four, so 00030040 becomes 0003 and 0040. Any leading piece that matches no type,
			// whether empty or short, is skipped.
			String[] bitStrings = realm.split("(?=(.{4})+$)");		// ４文字ビットで分ける
			for(String bitString : bitStrings) {
				EMailboxAuthType thisAuthType = EMailboxAuthType.bitStringToEnum(bitString);
				if(thisAuthType != null) {
					authTypes.add(thisAuthType);
				}
			}
		}

		return authTypes;
	}
}
