/*
 * Builds a minimal HTML page that embeds a preview URL as a PDF object, an image, a hidden-image
 * prompt placeholder or an empty block for errors. "prompt" is matched case-sensitively, while
 * "pdf" and "error" ignore case; every other type becomes an image. A positive page is appended as
 * "&page=", so the URL must already carry a query string.
 */
package com.inet.remote.gui.modules.adhoc;

public class PreviewHtmlBuilder {

    private final String url;

    public PreviewHtmlBuilder(String url) {
        this.url = url;
    }

    public String buildEmbedContent(String type, int page) {
        if ("prompt".equals(type)) {
            // The hidden image still requests the URL, so rendering starts while the waiting text
            // is shown.
            return "<h3><b>Preparing Prompts...</b><img style=\"visibility: hidden;\" src=\"" + this.url + (page > 0 ? "&page=" + page : "")
                    + "\"></h3></iframe>";
        }
        if ("pdf".equalsIgnoreCase(type)) {
            return "<object data=\"" + this.url + "\" type=\"application/pdf\" width=\"99%\" height=\"99%\">Missing PDF Plugin</object>";
        }
        if ("error".equalsIgnoreCase(type)) {
            return "<div style=\"padding:10px; text-align:center;\">&nbsp;</div>";
        }

        return "<div style=\"padding:10px; text-align:center;\"><img onload=\"this.style.border='1px solid #444444';\" src=\"" + this.url
                + (page > 0 ? "&page=" + page : "") + "\"></div>";
    }

    /**
     * @param type
     *            the type of document being requested
     * 
     * @param page
     *            the page that is requested
     * 
     * @return a full HTML Document containing provided type and page request
     */
    public String toHtmlDocument(String type, int page) {
        // Wraps the embed content in a full-size body with no padding or margin.
        StringBuilder sb = new StringBuilder();

        sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n");
        sb.append("<html>");
        sb.append("<head>");
        sb.append("<title>Preview SnapShot</title>");
        sb.append("</head>");
        sb.append("<body style=\"width:100%; height:100%; padding: 0px; margin: 0px;\">");
        sb.append(buildEmbedContent(type, page));
        sb.append("</body>");
        sb.append("</html>");

        return sb.toString();
    }
}
