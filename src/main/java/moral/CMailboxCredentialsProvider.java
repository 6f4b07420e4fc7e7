/*
 * Supplies HTTP credentials for mailbox access from the device's operator credentials and an
 * optional mailbox password. The constructor registers each credential under a CMailboxAuthScope
 * for both Digest and Basic. getCredentials first flags on the device which operator login the
 * realm demands. It then wraps the requested scope in CMailboxAuthScope so that the inherited
 * lookup, which calls match on the requested scope, scores the stored scopes by realm types.
 */
package moral;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;

class CMailboxCredentialsProvider  extends BasicCredentialsProvider {
	private final CDevice mDevice;
	CMailboxCredentialsProvider(CDevice device, String mailboxPassword) {
		super();
		mDevice = device;
		Credentials keyOperatorCredentials = mDevice.keyOperatorCredentials();
		Credentials casualOperatorCredentials = mDevice.casualOperatorCredentials();

		// 個別認証情報を追加
		if(mailboxPassword != null && mailboxPassword.length() > 0) {
			// A null or empty password registers nothing, and mailbox-password scopes use the
			// fixed user name box.
			setCredentials(new CMailboxAuthScope(new CMailboxAuthScope.EMailboxAuthType[]{CMailboxAuthScope.EMailboxAuthType.MAILBOX_PASSWORD_AUTH}, "Digest"), new UsernamePasswordCredentials("box", mailboxPassword));
			setCredentials(new CMailboxAuthScope(new CMailboxAuthScope.EMailboxAuthType[]{CMailboxAuthScope.EMailboxAuthType.MAILBOX_PASSWORD_AUTH}, "Basic"), new UsernamePasswordCredentials("box", mailboxPassword));
		}
		// 管理者認証情報を追加
		if(keyOperatorCredentials != null) {
			setCredentials(new CMailboxAuthScope(new CMailboxAuthScope.EMailboxAuthType[]{CMailboxAuthScope.EMailboxAuthType.KEY_OPERATOR_AUTH}, "Digest"), keyOperatorCredentials);
			setCredentials(new CMailboxAuthScope(new CMailboxAuthScope.EMailboxAuthType[]{CMailboxAuthScope.EMailboxAuthType.KEY_OPERATOR_AUTH}, "Basic"), keyOperatorCredentials);
		}
		// 一般操作者認証情報を追加
		if(casualOperatorCredentials != null) {
			// One scope holds both casual-operator types, so a realm naming either of them matches
			// it.
			setCredentials(new CMailboxAuthScope(new CMailboxAuthScope.EMailboxAuthType[]{CMailboxAuthScope.EMailboxAuthType.CASUAL_OPERATOR_OWN_AUTH, CMailboxAuthScope.EMailboxAuthType.CASUAL_OPERATOR_ANY_AUTH}, "Digest"), casualOperatorCredentials);
			setCredentials(new CMailboxAuthScope(new CMailboxAuthScope.EMailboxAuthType[]{CMailboxAuthScope.EMailboxAuthType.CASUAL_OPERATOR_OWN_AUTH, CMailboxAuthScope.EMailboxAuthType.CASUAL_OPERATOR_ANY_AUTH}, "Basic"), casualOperatorCredentials);
		}
		// メールボックスパスワード＋一般操作者ユーザ名+ログインチェックありを追加
		if(mailboxPassword != null && mailboxPassword.length() > 0 && casualOperatorCredentials != null) {
			// The password joins both secrets with a colon: mailbox password abc and operator
			// password xyz send abc:xyz under the operator's user name.
			setCredentials(new CMailboxAuthScope(new CMailboxAuthScope.EMailboxAuthType[]{CMailboxAuthScope.EMailboxAuthType.MAILBOX_PASSWORD_AND_CASUAL_OPERATOR_ANY_AUTH}, "Digest"), new UsernamePasswordCredentials(casualOperatorCredentials.getUserPrincipal().getName(), mailboxPassword + ":" + casualOperatorCredentials.getPassword()));
			setCredentials(new CMailboxAuthScope(new CMailboxAuthScope.EMailboxAuthType[]{CMailboxAuthScope.EMailboxAuthType.MAILBOX_PASSWORD_AND_CASUAL_OPERATOR_ANY_AUTH}, "Basic"), new UsernamePasswordCredentials(casualOperatorCredentials.getUserPrincipal().getName(), mailboxPassword + ":" + casualOperatorCredentials.getPassword()));
		}
	}

	@Override
	public Credentials getCredentials(AuthScope authScope) {

		// A null scope is refused before anything is logged or flagged.
		if (authScope == null) {
			throw new IllegalArgumentException("Authentication scope may not be null");
		}

		CLog.i("AuthScope: " + authScope.toString());

		// 承認種別をチェック
		CMailboxAuthScope realmConstraintedAuthScope = new CMailboxAuthScope(authScope);
		// The flag follows the highest-priority type in the realm and is set before lookup,
		// whether or not credentials are found; MAILBOX_PASSWORD_AUTH sets no flag.
		if(realmConstraintedAuthScope.realmAuthType() != null) {
			switch(realmConstraintedAuthScope.realmAuthType()) {
			case KEY_OPERATOR_AUTH:
				mDevice.setKeyOperatorAuthenticationRequired("Mailbox", true);
				break;
			case CASUAL_OPERATOR_OWN_AUTH:
			case CASUAL_OPERATOR_ANY_AUTH:
			case MAILBOX_PASSWORD_AND_CASUAL_OPERATOR_ANY_AUTH:
				mDevice.setCasualOperatorAuthenticationRequired("Mailbox", true);
				break;
			}
		}

		// super認証処理
		return super.getCredentials(realmConstraintedAuthScope);
	}

}
