package app.text;

/**
 * Escapes text for an XML element or attribute value.
 */
public final class XmlEscaper {

    private XmlEscaper() {
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
