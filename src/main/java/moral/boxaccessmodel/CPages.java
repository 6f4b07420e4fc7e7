package moral.boxaccessmodel;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * Holds the text of one sss:Pages element. The text starts empty and may hold any string.
 */
@Root(name = "Pages")
@Namespace(prefix = "sss", reference = "")
public class CPages
{
    /**
     * Tag テキスト
     */
    @Text(empty = "", required = false)
    private String mText = "";

    /**
     * Tag テキスト を設定
     * @param text Tag テキスト
     */
    public final void setText(final String text) {
        mText = text;
    }

    /**
     * Tag テキスト を取得
     * @return Tag テキスト
     */
    public final String text() {
        return mText;
    }

    /**
     * Tag テキスト を 整数（int）として取得
     * @return Tag テキスト
     */
    public final int intValue() {
        // Throws NumberFormatException when the text is empty (the default) or not a decimal int.
        return Integer.parseInt(mText);
    }
}
