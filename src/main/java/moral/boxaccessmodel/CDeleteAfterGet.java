package moral.boxaccessmodel;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * Holds the text of one pb:deleteAfterGet element. The text starts empty.
 */
@Root(name = "deleteAfterGet")
@Namespace(prefix = "pb", reference = "")
public class CDeleteAfterGet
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
     * True only for "true" in any letter case. Empty text, null and every other value give false,
     * never an exception.
     */
    public final boolean booleanValue() {
        return Boolean.parseBoolean(mText);
    }
}
