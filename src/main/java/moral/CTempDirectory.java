package moral;

import android.content.Context;

import java.io.File;

/**
 * ディレクトリ生成クラス.
 */
class CTempDirectory {

	private final File mDirectory;


	/**
	 * このTempDirectoryクラスについて.
	 * @param file このディレクトリが指し示すファイルオブジェクト.
	 */
	CTempDirectory(File file) {
		mDirectory = file;
	}


	/**
	 * ApplicationContextに作成されたキャッシュディレクトリにテンポラリ用ディレクトリを作成し,
	 * その作成したディレクトリは, JavaVMの終了時に削除される.
	 * 
	 * @param context このディレクトリを作成するApplicationContextインスタンス.
	 * @return 作成されたTemp用ディレクトリを管理するCTempDirectoryインスタンス.
	 *         ディレクトリの作成に失敗したり, セキュリティに関するExceptionが発生した場合, 
	 *         nullが返却される.
	 */
	static CTempDirectory create(Context context) {
		return create(context, true);
	}


	/**
	 * ApplicationContextに作成されたキャッシュディレクトリにテンポラリ用ディレクトリを作成する.
	 * {@code isJVMDeleteAtExit} がtrueの場合, {@link java.io.File#deleteOnExit() deleteOnExit()} が実行される.
	 * さらに, 取得したテンポラリディレクトリのget及びdelete操作が可能である.
	 * 
	 * @param context このテンポラリディレクトリを取得するApplicationContext.
	 * @param isJVMDeleteAtExit 作成したテンポラリディレクトリをJVM終了時に削除依頼を出す場合はtrue.
	 * @return 作成されたTemp用ディレクトリを管理するCTempDirectoryインスタンス.
	 *         ディレクトリの作成に失敗したり, セキュリティに関するExceptionが発生した場合,
	 *         nullが返却される.
	 */
	static CTempDirectory create(Context context, boolean isJVMDeleteAtExit) {
		CTempDirectory temp = null;
		try {
			File tempDir = null;
			int n = 0;
			// まだ存在しない連番付きのディレクトリ名を探す
			while (true) {
				// The check is skipped for n == 0 because tempDir is still null then. The loop
				// stops at the first name that does not exist; with <package>_0 and <package>_1
				// present, it picks <package>_2.
				if (n != 0 && (n > Integer.MAX_VALUE || !tempDir.exists())) {
					break;
				}
				tempDir = new File(context.getCacheDir(), CTempDirectory.class.getPackage().getName() + "_" + n);
				n++;
			}
			// The directory can appear between the probe and mkdir(). mkdir() also fails if the
			// cache directory is missing. In both cases null is returned.
			if (tempDir != null && !tempDir.exists() && tempDir.mkdir()) {
				if (isJVMDeleteAtExit) {
					// deleteOnExit() works like delete(), so it removes the directory only if it
					// is empty by then.
					tempDir.deleteOnExit();
				}
				temp = new CTempDirectory(tempDir);
			}
		} catch (SecurityException ex) {
			CLog.e(ex.getMessage(), ex);
		}
		return temp;
	}


	/**
	 * テンポラリディレクトリを取得する.
	 * @return このCTempDirectoryオブジェクトが指し示すテンポラリディレクトリ.
	 */
	File directory() {
		return mDirectory;
	}


	/**
	 * このオブジェクト(クラスのインスタンス)が生成した一時ディレクトリを削除する.
	 * @return テンポラリディレクトリの削除に成功した場合true.
	 */
	boolean remove() {
		boolean ret = false;
		try {
			// File.delete() fails on a non-empty directory, so its contents must be removed first.
			ret = mDirectory.delete();
		} catch (SecurityException ex) {
			CLog.e(ex.getMessage(), ex);
		}
		return ret;
	}
}
