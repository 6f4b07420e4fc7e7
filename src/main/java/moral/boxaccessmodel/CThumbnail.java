/*
 * Holds the text of a pb thumbnail element and reads it as a page choice.
 */
package moral.boxaccessmodel;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "thumbnail")
@Namespace(prefix = "pb", reference = "")
public class CThumbnail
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
     * Matching is exact and case-sensitive: all gives ALL_PAGE, 1 gives FIRST_PAGE, and anything
     * else, including the default empty text or All, gives NONE.
     */
    public final TYPE type() {
        if ("all".equals(mText)) return TYPE.ALL_PAGE;
        if ("1".equals(mText)) return TYPE.FIRST_PAGE;
        return TYPE.NONE;
    }

    public enum TYPE {
        NONE,
        FIRST_PAGE,
        ALL_PAGE
    }
}
