/*
 * Binds a DAV: prop element, plus extra child elements under the pb and sss prefixes, to typed
 * holder objects through Simple XML annotations. Each of the thirteen optional children maps to
 * one field that stays null when its element is absent, and each holder carries only that
 * element's text. Getters and setters expose the fields directly, while mergeTo first delegates to
 * the superclass and then lets another instance supply only the fields this one still lacks.
 */
package moral.boxaccessmodel;

import moral.sardine.model.Prop;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * strict = false lets parsing skip child elements this class declares no field for, instead of
 * failing on them.
 */
@Root(name = "prop", strict = false)
@Namespace(prefix = "d", reference = "DAV:")
public class CMailboxProp extends Prop
{
    /**
     * 名前空間：Prefix<br>
     * sss
     */
    protected static final String NAMESPACE_PREFIX_SSS = "sss";

    /**
     * 名前空間：URI<br>
     * sss
     */
    protected static final String NAMESPACE_PREFIX_URI_SSS = "";

    /**
     * 名前空間：Prefix<br>
     * pb
     */
    protected static final String NAMESPACE_PREFIX_PB = "pb";

    /**
     * 名前空間：URI<br>
     * pb
     */
    protected static final String NAMESPACE_PREFIX_URI_PB = "";

    /**
     * Read through booleanValue, which uses Boolean.parseBoolean: only text equal to true,
     * ignoring case, gives true, so an empty or misspelt value reads as false rather than raising
     * an error.
     */
    @Element(name = "deleteAfterGet", required = false)
    @Namespace(prefix = NAMESPACE_PREFIX_PB, reference = NAMESPACE_PREFIX_URI_PB)
    private CDeleteAfterGet mDeleteAfterGet;

    /**
     * Its text becomes a page choice through CThumbnail.type, where only the exact strings all and
     * 1 count.
     */
    @Element(name = "thumbnail", required = false)
    @Namespace(prefix = NAMESPACE_PREFIX_PB, reference = NAMESPACE_PREFIX_URI_PB)
    private CThumbnail mThumbnail;

    /**
     * CColorDepth.intValue parses the text with Integer.parseInt, so the default empty text or any
     * non-integer value throws NumberFormatException; check text first when the element may be
     * blank.
     */
    @Element(name = "ColorDepth", required = false)
    @Namespace(prefix = NAMESPACE_PREFIX_SSS, reference = NAMESPACE_PREFIX_URI_SSS)
    private CColorDepth mColorDepth;

    @Element(name = "ColorMode", required = false)
    @Namespace(prefix = NAMESPACE_PREFIX_SSS, reference = NAMESPACE_PREFIX_URI_SSS)
    private CColorMode mColorMode;

    @Element(name = "ColorSpace", required = false)
    @Namespace(prefix = NAMESPACE_PREFIX_SSS, reference = NAMESPACE_PREFIX_URI_SSS)
    private CColorSpace mColorSpace;

    @Element(name = "Compression", required = false)
    @Namespace(prefix = NAMESPACE_PREFIX_SSS, reference = NAMESPACE_PREFIX_URI_SSS)
    private CCompression mCompression;

    @Element(name = "CSOrg", required = false)
    @Namespace(prefix = NAMESPACE_PREFIX_SSS, reference = NAMESPACE_PREFIX_URI_SSS)
    private CCSOrg mCSOrg;

    @Element(name = "DocStatusCode", required = false)
    @Namespace(prefix = NAMESPACE_PREFIX_SSS, reference = NAMESPACE_PREFIX_URI_SSS)
    private CDocStatusCode mDocStatusCode;

    @Element(name = "Origin", required = false)
    @Namespace(prefix = NAMESPACE_PREFIX_SSS, reference = NAMESPACE_PREFIX_URI_SSS)
    private COrigin mOrigin;

    @Element(name = "OutputMediumSize", required = false)
    @Namespace(prefix = NAMESPACE_PREFIX_SSS, reference = NAMESPACE_PREFIX_URI_SSS)
    private COutputMediumSize mOutputMediumSize;

    /**
     * Same parsing rule as ColorDepth: intValue throws NumberFormatException on empty or
     * non-numeric text.
     */
    @Element(name = "Pages", required = false)
    @Namespace(prefix = NAMESPACE_PREFIX_SSS, reference = NAMESPACE_PREFIX_URI_SSS)
    private CPages mPages;

    @Element(name = "PixelSize", required = false)
    @Namespace(prefix = NAMESPACE_PREFIX_SSS, reference = NAMESPACE_PREFIX_URI_SSS)
    private CPixelSize mPixelSize;

    @Element(name = "Resolution", required = false)
    @Namespace(prefix = NAMESPACE_PREFIX_SSS, reference = NAMESPACE_PREFIX_URI_SSS)
    private CResolution mResolution;

    /**
     * Every getter returns null when its element was absent from the parsed XML or never set, so
     * callers must check before reading the text.
     */
    public final CCSOrg cSOrg() {
        return mCSOrg;
    }

    public final CColorDepth colorDepth() {
        return mColorDepth;
    }

    public final CColorMode colorMode() {
        return mColorMode;
    }

    public final CColorSpace colorSpace() {
        return mColorSpace;
    }

    public final CCompression compression() {
        return mCompression;
    }

    public final CDeleteAfterGet deleteAfterGet() {
        return mDeleteAfterGet;
    }

    public final CDocStatusCode docStatusCode() {
        return mDocStatusCode;
    }

    /**
     * 自身の値のうち、"{@code null}" のものに {@code prop} のものをコピーする
     * @param prop コピー元
     */
    public final void mergeTo(final CMailboxProp prop) {
        // Runs the superclass's mergeTo on the same source before touching the fields declared
        // here; prop must be non-null, since the getter calls below dereference it.
        super.mergeTo(prop);

        // A field is replaced only when it is null, so an existing holder is kept even if its text
        // is empty, and the assignment shares prop's holder object. Example: this has ColorMode
        // set and Pages null, prop has both, so afterwards this keeps its own ColorMode and points
        // at prop's Pages.
        if (mDeleteAfterGet == null) mDeleteAfterGet = prop.deleteAfterGet();
        if (mThumbnail      == null) mThumbnail      = prop.thumbnail();
        if (mColorDepth     == null) mColorDepth     = prop.colorDepth();
        if (mColorMode      == null) mColorMode      = prop.colorMode();
        if (mColorSpace     == null) mColorSpace     = prop.colorSpace();
        if (mCompression    == null) mCompression    = prop.compression();
        if (mCSOrg          == null) mCSOrg          = prop.cSOrg();
        if (mDocStatusCode  == null) mDocStatusCode  = prop.docStatusCode();
        if (mOrigin         == null) mOrigin         = prop.origin();
        if (mOutputMediumSize == null) mOutputMediumSize = prop.outputMediumSize();
        if (mPages          == null) mPages          = prop.pages();
        if (mPixelSize      == null) mPixelSize      = prop.pixelSize();
        if (mResolution     == null) mResolution     = prop.resolution();
    }

    public final COrigin origin() {
        return mOrigin;
    }

    public final COutputMediumSize outputMediumSize() {
        return mOutputMediumSize;
    }

    public final CPages pages() {
        return mPages;
    }

    public final CPixelSize pixelSize() {
        return mPixelSize;
    }

    public final CResolution resolution() {
        return mResolution;
    }

    /**
     * Setters accept null, which clears the field so a later mergeTo can fill it, and Simple XML
     * leaves out an optional element whose field is null when writing.
     */
    public final void setCSOrg(final CCSOrg csOrg) {
        mCSOrg = csOrg;
    }

    public final void setColorDepth(final CColorDepth colorDepth) {
        mColorDepth = colorDepth;
    }

    public final void setColorMode(final CColorMode colorMode) {
        mColorMode = colorMode;
    }

    public final void setColorSpace(final CColorSpace colorSpace) {
        mColorSpace = colorSpace;
    }

    public final void setCompression(final CCompression compression) {
        mCompression = compression;
    }

    public final void setDeleteAfterGet(final CDeleteAfterGet deleteAfterGet) {
        mDeleteAfterGet = deleteAfterGet;
    }

    public final void setDocStatusCode(final CDocStatusCode docStatusCode) {
        mDocStatusCode = docStatusCode;
    }

    public final void setOrigin(final COrigin origin) {
        mOrigin = origin;
    }

    public final void setOutputMediumSize(final COutputMediumSize outputMediumSize) {
        mOutputMediumSize = outputMediumSize;
    }

    public final void setPages(final CPages pages) {
        mPages = pages;
    }

    public final void setPixelSize(final CPixelSize pixelSize) {
        mPixelSize = pixelSize;
    }

    public final void setResolution(final CResolution resolution) {
        mResolution = resolution;
    }

    public final void setThumbnail(final CThumbnail thumbnail) {
        mThumbnail = thumbnail;
    }

    public final CThumbnail thumbnail() {
        return mThumbnail;
    }
}
