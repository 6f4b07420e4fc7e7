package moral.boxaccessmodel;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * Holds the text of one sss:ColorMode element. The text starts empty, so text() returns "" until
 * something else is set.
 */
@Root(name = "ColorMode")
@Namespace(prefix = "sss", reference = "")
public class CColorMode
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
}
