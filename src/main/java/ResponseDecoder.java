/**
 * Class capable of decoding some byte content and returning a text version
 * of the content.
 */
public abstract class ResponseDecoder
{

    /**
     * Return a textual content of the byte array. The byte array may
     * contain textual or binary data; the expected format is defined by
     * the derived class.
     * @param content raw content
     * @return Textual content or null if the source content does not contain
     * textual data
     */
    public abstract String decode(byte[] content);


    /**
     * Retrieve the content between a <i>key</i> start and end tag.
     * @param key keyword found within the start and end tags (&lt;key&gt;...&lt;/key&gt;)
     * @param value text containing the tags
     * @param start starting index into the text for both searches
     * @return The contents or null if either tag could not be found
     * @throws StringIndexOutOfBoundsException when the end tag comes
     * before the start tag
     * @throws NullPointerException for any null input
     */
    static String extractTag(String key, String value, int start)
        throws StringIndexOutOfBoundsException
    {
        String startTag = "<" + key + ">";
        int startIndex = value.indexOf(startTag, start);

        String endTag = "</" + key + ">";
        // Both searches begin at start independently, so an end tag found before the start tag
        // makes substring throw.
        int endIndex = value.indexOf(endTag, start);

        if(startIndex >= 0 && endIndex >= 0)
        {
            // Content starts after the first '>' that follows the start tag; for example, key "a"
            // in "<a>x</a>" yields "x".
            return value.substring(value.indexOf(">", startIndex) + 1, endIndex);
        }

        return null;
    }
}
