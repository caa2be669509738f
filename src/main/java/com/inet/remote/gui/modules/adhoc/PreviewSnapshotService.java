/*
 * Answers preview-snapshot requests with an HTML page whose embedded content points at
 * AdHocPreviewService. The format defaults to jpg, the uid to "1" and the page to -1, and an
 * unparsable page also stays -1. Format and uid are URL-encoded into the service URL, while the
 * raw format picks the embed kind in PreviewHtmlBuilder.
 */
package com.inet.remote.gui.modules.adhoc;

import java.io.IOException;
import java.net.URLEncoder;

import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.Service;

public class PreviewSnapshotService implements Service {

    /** The singleton instance of the service. */
    public static final PreviewSnapshotService instance = new PreviewSnapshotService();

    @Override
    public String getId() {
        return "adhoc.previewsnapshot";
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public void service(Connection conn) throws IOException {

        String format = "jpg";
        if (conn.getRequest().getParameter("format") != null) {
            format = conn.getRequest().getParameter("format");
        }

        String uid = "1";
        if (conn.getRequest().getParameter("uid") != null) {
            uid = conn.getRequest().getParameter("uid");
        }

        int page = -1;
        if (conn.getRequest().getParameter("page") != null) {
            try {
                page = Integer.parseInt(conn.getRequest().getParameter("page"));
            } catch (NumberFormatException e) {
                // ignore
            }
        }

        // request values are encoded since the URL is embedded into the HTML page
        String serviceUrl = conn.getUserInstance().getServiceUri(AdHocPreviewService.instance) + "&type=" + URLEncoder.encode(format, "UTF-8")
                + "&uid=" + URLEncoder.encode(uid, "UTF-8");

        PreviewHtmlBuilder htmlBuilder = new PreviewHtmlBuilder(serviceUrl);
        String previewDocument = htmlBuilder.toHtmlDocument(format, page);

        conn.getResponse().setContentType("text/html");
        // getBytes without an argument uses the platform default charset.
        conn.getOutputStream().write(previewDocument.getBytes());
    }

}
