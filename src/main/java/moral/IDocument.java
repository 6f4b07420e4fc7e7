package moral;

import java.util.List;

/**
 * Common values come first, model-specific ones second. Detail, file and delete requests answer
 * through their listeners.
 */
public interface IDocument
{
	// モデル共通設定値
	 // 文書番号 動作
	public int documentID();
	 // 文書名
	public String name();
	 // オリジン 動作
	public String origin();
	 // ページ数 動作
	public int numberOfPages();
	 // 保存形式 動作
	public List<String> availableFileFormats();
	 // 作成年月日 動作
	public String creationTime();
	 // サムネイル情報 動作
	public String thumbnailImagePath();

	// モデル設定値
	 // 出力媒体サイズ 機種
	public String outputMediumSize();
	 // 原稿色 機種
	public String colorMode();
	 // 色空間 機種
	public String colorSpace();
	 // 色深度 機種
	public int colorDepth();
	 // 解像度 機種
	public String resolution();
	 // 圧縮形式 機種
	public String compression();

	/**
	 * fileFormat_ selects a format, as listed by availableFileFormats().
	 */
	public boolean getDetailInformation(String fileFormat_, IDocumentInformationListener listener_);

	public List<String> filePaths();
	public boolean retrieveFile(String fileFormat_, String directoryPath_, IFileListener listener_);

	public boolean deleteOriginal(IDocumentDeletionListener listener_);
}
