/*
 * Serves the rendered AdHoc report for the wizard kept in the HTTP session. It creates or reuses
 * an AdHocRenderData stored under "ahRenderData" and builds export properties from request
 * parameters, prompt values and the request URL. It then writes one image page, or every page of a
 * non-image format, to the response. Progress is kept in the session under "ahRenderState", and
 * PromptDialogService also sets that state. A background PageCounterTask publishes the page count
 * through shared session attributes, and service joins it before streaming all pages. Failures are
 * stored in the session rather than thrown, and a failure that asks for prompts moves the state to
 * waitingForPrompts.
 */
package com.inet.remote.gui.modules.adhoc;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.io.IRequestFactory;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.viewer.AdHocRenderData;
import com.inet.adhoc.viewer.AdHocRenderDataCommunicatorImpl;
import com.inet.adhoc.viewer.WrapException;
import com.inet.lib.util.EncodingFunctions;
import com.inet.remote.gui.EchoSessionUtils;
import com.inet.report.BaseUtils;
import com.inet.viewer.RenderData;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.Service;

public class AdHocPreviewService implements Service {

    /**
     * A list of image formats supported by AdHoc.
     */
    private static final List<String> SUPPORTED_IMAGE_TYPES = new ArrayList<String>() {
        {

            add("jpg");
            add("png");
            add("bmp");
            add("gif");
        }
    };

    /**
     * Values kept under the session attribute "ahRenderState"; a missing attribute reads as
     * inactive.
     */
    public enum RenderState {
        inactive, started, active, waitingForPrompts, prompt, promptsSet, rendering, pageDone, error;
    }

    /**
     * A null state is stored as inactive, so after this call the attribute is never null.
     */
    public static void setRenderState(HttpSession session, RenderState state) {
        session.setAttribute("ahRenderState", state != null ? state : RenderState.inactive);
    }

    public static RenderState getRenderState(HttpSession session) {
        RenderState value = (RenderState)session.getAttribute("ahRenderState");
        return value != null ? value : RenderState.inactive;
    }

    /** The singleton instance of the service. */
    public static final AdHocPreviewService instance = new AdHocPreviewService();

    /**
     * Returns null when no Echo application is active on the calling thread, when it has no
     * session, or when "ahRenderData" holds no RenderData.
     */
    public static RenderData getRenderData() {
        ApplicationInstance app = ApplicationInstance.getActive();
        if (app == null) {
            return null;
        }
        HttpSession session = EchoSessionUtils.getEchoSession(app);
        if (session == null) {
            return null;
        }
        Object data = session.getAttribute("ahRenderData");
        if (data instanceof RenderData) {
            return (RenderData)data;
        }
        return null;
    }

    @Override
    public String getId() {
        return "adhoc.preview";
    }

    @Override
    public int getVersion() {
        return 0;
    }

    /**
     * Calls getPageCount on its own thread and publishes the result only while the session still
     * names this thread under "ahPagesThread". A counter that a later request has replaced
     * therefore leaves the newer count alone.
     */
    private static class PageCounterTask implements Runnable {

        private final HttpSession session;

        private final AdHocRenderData renderData;

        private final AtomicInteger pages;

        /**
         * @param session
         *            the session
         */
        public PageCounterTask(HttpSession session, AdHocRenderData renderData, AtomicInteger pages) {
            this.session = session;
            this.renderData = renderData;
            this.pages = pages;
        }

        @Override
        public void run() {
            // The thread name shows up in thread dumps and logs.
            Thread.currentThread().setName("PageCounter");
            int pageCount = 0;
            try {
                pageCount = renderData.getPageCount();
            } catch (Throwable t) {
                // On failure the error is kept for the UI and -1 is published as the page count.
                session.setAttribute("ahRenderError", t);
                AHBaseUtils.logException(t);
                pageCount = -1;
            }
            // Uses the same session lock under which service registers the thread, so the identity
            // check and the removal happen as one step.
            synchronized (session) {
                if (session.getAttribute("ahPagesThread") == Thread.currentThread()) {
                    session.setAttribute("ahPageCount", pageCount);
                    session.removeAttribute("ahPagesThread");
                    pages.set(pageCount);
                    // Resetting to inactive here stops service from later turning the state into
                    // pageDone, because that step skips an inactive state.
                    setRenderState(session, RenderState.inactive);
                }
                // The page-limit flag is set even when this counter is no longer the current one.
                if (renderData.isPageLimitExceeded()) {
                    session.setAttribute("ahPageLimit", Boolean.TRUE);
                }
            }
        }
    }

    @Override
    public void service(Connection conn) throws IOException {
        HttpSession session = conn.getUserInstance().getSession();
        try {
            Object wizardObj = session.getAttribute("ahWizard");
            // Only a request that finds the state "started" drives the state machine: started,
            // then active, then rendering, then pageDone. Other requests change the state only on
            // error. The session lock lets only one of two concurrent requests see "started".
            boolean isStarted;
            // The check and the switch to active must be atomic, or two requests could both take
            // the started path.
            synchronized (session) {
                isStarted = getRenderState(session) == RenderState.started;
                if (isStarted) {
                    setRenderState(session, RenderState.active);
                }
            }
            // Without a wizard nothing is written, but a started request still ends in pageDone
            // below.
            if (wizardObj instanceof AdHocModule) {
                AdHocModule wizard = (AdHocModule)wizardObj;

                // -1 means no page was chosen; a page parameter that fails to parse keeps it.
                int pageNum = -1;
                boolean refreshData = false;
                HttpServletRequest rq = conn.getRequest();

                String pageParam = rq.getParameter("page");
                if (pageParam != null && pageParam.length() > 0) {
                    try {
                        pageNum = Integer.parseInt(pageParam);
                    } catch (NumberFormatException e) {
                        // ignore
                    }
                }
                Object renderDataObj = session.getAttribute("ahRenderData");
                AdHocRenderData renderData;
                if (renderDataObj instanceof AdHocRenderData) {
                    renderData = (AdHocRenderData)renderDataObj;
                    // For reused render data, a missing or non-positive page forces a refresh. For
                    // example, page=3 reads page 3 without a refresh, while no page refreshes page
                    // 1.
                    refreshData = pageNum <= 0;
                } else {
                    // New render data is built from the wizard's request context and stored so
                    // that later requests and CascadingPromptService work on the same instance.
                    IRequestHandler reqHandler = wizard.getRequestContext().getReqHandler();
                    IRequestFactory reqFactory = wizard.getRequestContext().getReqFactory();
                    AdHocRenderDataCommunicatorImpl communicator = new AdHocRenderDataCommunicatorImpl(reqHandler, reqFactory);
                    renderData = new AdHocRenderData(communicator);
                    session.setAttribute("ahRenderData", renderData);
                }

                // determine output type
                String type = "pdf";
                String param = rq.getParameter("type");
                if (param != null && param.length() > 0) {
                    type = param.toLowerCase();
                }

                // for certain types we provide only one page
                boolean singlePage = true;
                // For a non-image type, such as pdf, the page number is dropped and the whole
                // document is streamed.
                if (!SUPPORTED_IMAGE_TYPES.contains(type)) {
                    pageNum = -1;
                    singlePage = false;
                }

                // prepare output parameters
                String reportTitle = renderData.getReportTitle();
                if (reportTitle == null || reportTitle.length() == 0) {
                    // The fallback title gives the download file name, for example "AdHoc.pdf".
                    reportTitle = "AdHoc";
                }
                setContentHeaders(conn, type, reportTitle);
                Properties prop = new Properties();
                prop.put("export_fmt", type);
                if (SUPPORTED_IMAGE_TYPES.contains(type)) {
                    prop.put("background", "0xffffff");
                }

                // Prompting on refresh stays enabled unless the prompt dialog has just supplied
                // values.
                renderData.setPromptOnRefresh(true);
                Properties promptP = null;
                Object promptPropertiesObj = session.getAttribute("promptProperties");
                // Values come from PromptDialogService and are also remembered as
                // "ahPromptsCurrent". The "promptProperties" attribute is not removed here, so
                // later requests take this branch again while it is non-empty.
                if (promptPropertiesObj instanceof Properties && ((Properties)promptPropertiesObj).size() > 0) {
                    promptP = (Properties)promptPropertiesObj;
                    // We got prompts from the prompt dialog, use them
                    // and remember the prompts used in the session.
                    prop.putAll(promptP);
                    session.setAttribute("ahPromptsCurrent", promptP);
                    renderData.setPromptOnRefresh(false);
                    refreshData = false;
                } else {
                    // Without fresh dialog values, the prompts used last time are applied again.
                    Object promptUsedObj = session.getAttribute("ahPromptsCurrent");
                    if (promptUsedObj instanceof Properties) {
                        prop.putAll((Properties)promptUsedObj);
                    }
                }
                prop.setProperty("locale", rq.getLocale().toString());

                // The request URL is parsed through URI first, and its parts feed
                // http_server_port.
                URL url = new URI(rq.getRequestURL().toString()).toURL();
                String contextPath = rq.getContextPath();
                String remoteServiceLocation = (String)session.getAttribute("ahRemoteServiceLocation");
                setHttpServerPort(prop, url, contextPath);
                setApplicationContext(prop, rq.getServletPath());
                setAjaxPeer(prop, contextPath, remoteServiceLocation);

                if (BaseUtils.isParanoid()) {
                    BaseUtils.paranoid("RenderService: START, type=" + type);
                }

                try {
                    // The code reads a chunk count of 1 as already calculated and 0 as still to be
                    // determined. Other values set neither flag.
                    int chunkCount = renderData.getExportChunkCount(prop);
                    boolean chunkCalculated = chunkCount == 1;
                    boolean determineChunks = chunkCount == 0;
                    byte[] data = null;
                    if (refreshData && !chunkCalculated) {
                        BaseUtils.debug("RenderService: REFRESH, type=" + type);
                        // A refresh returns the data of the requested page, or of page 1 when none
                        // was given, and counts as calculating the chunks.
                        data = renderData.refreshPageData(pageNum >= 1 ? pageNum : 1);
                        chunkCalculated = true;
                    }
                    AtomicInteger pages = null;
                    Thread pagesThread = null;
                    // Because && binds before ||, a new counter starts only when this request
                    // drove the started state and the chunk count was 0 or 1, or a refresh just
                    // ran. Otherwise the counter and count already in the session are reused.
                    if (!chunkCalculated && !determineChunks || !isStarted) {
                        pages = (AtomicInteger)session.getAttribute("ahPages");
                        pagesThread = (Thread)session.getAttribute("ahPagesThread");
                        if (pages == null) {
                            // With no stored count, the value 0 makes the multi-page loop below
                            // read pages until one is null.
                            pages = new AtomicInteger();
                        }
                    } else {
                        // define the page count
                        if (isStarted) {
                            setRenderState(session, RenderState.rendering);
                        }
                        pages = new AtomicInteger(0);
                        pagesThread = new Thread(new PageCounterTask(session, renderData, pages));
                        // As a daemon, the counter does not keep the JVM running.
                        pagesThread.setDaemon(true);
                        // The count is reset and the thread registered under the lock before
                        // start, so the task's identity check finds its own thread.
                        synchronized (session) {
                            session.setAttribute("ahPageCount", 0);
                            session.setAttribute("ahPages", pages);
                            session.setAttribute("ahPagesThread", pagesThread);
                        }
                        pagesThread.start();
                    }

                    if (singlePage) {
                        // if single page is requested return the page
                        if (data == null) {
                            // Data from the refresh is reused; otherwise the requested page, or
                            // page 1, is fetched.
                            data = renderData.getPageData(pageNum > 0 ? pageNum : 1);
                        }
                        if (data != null) {
                            conn.getOutputStream().write(data);
                        }
                    } else {
                        // write all pages
                        if (pagesThread != null) {
                            // Waits for the counter to finish. Joining a thread that has already
                            // ended returns at once.
                            pagesThread.join();
                        }
                        int pageCount = pages.intValue();
                        if (pageCount == 0) {
                            // An unknown count of 0 lets the loop run until getPageData returns
                            // null. A count of -1 from a failed counter writes nothing.
                            pageCount = Integer.MAX_VALUE;
                        }
                        for (int i = 1; i <= pageCount; i++) {
                            data = renderData.getPageData(i);
                            if (data == null) {
                                break;
                            }
                            conn.getOutputStream().write(data);
                        }
                    }
                } catch (Throwable t) {
                    recordRenderError(session, t);
                    // Returning here skips the pageDone step, so the state set by
                    // recordRenderError remains.
                    return;
                }
            }
            if (isStarted) {
                synchronized (session) {
                    // An inactive state left by a finished counter is not overwritten.
                    if (getRenderState(session) != RenderState.inactive) {
                        setRenderState(session, RenderState.pageDone);
                    }
                }
            }

        } catch (Throwable t) {
            recordRenderError(session, t);
        }
    }

    private static void setContentHeaders(Connection connection, String type, String reportTitle) {
        // A title that changes under URL encoding also gets an RFC 5987 filename* parameter, so
        // the name survives non-ASCII characters.
        String fileName = reportTitle + "." + type;
        String disposition = "inline;filename=" + fileName;
        String enc = EncodingFunctions.encodeUrlParameter(fileName);
        if (!fileName.equals(enc)) {
            disposition += ";filename*=UTF-8''" + enc;
        }
        connection.getResponse().setHeader("Content-Disposition", disposition);
        ServletContext servletContext = connection.getServlet().getServletContext();
        if (servletContext != null) {
            // The MIME type comes from the servlet container by file extension, with
            // "application/" plus the type as the fallback.
            String mime = servletContext.getMimeType(fileName);
            if (mime != null) {
                connection.getResponse().setContentType(mime);
            } else {
                connection.getResponse().setContentType("application/" + type);
            }
        } else {
            connection.getResponse().setContentType("application/" + type);
        }
    }

    private void setHttpServerPort(Properties prop, URL url, String contextPath) {
        String httpServerPort = url.getProtocol() + "://" + url.getHost() + (url.getPort() > 0 ? ":" + url.getPort() : "") + contextPath;
        if (httpServerPort.endsWith("/")) {
            httpServerPort = httpServerPort.substring(0, httpServerPort.length() - 1);
        }
        prop.setProperty("http_server_port", httpServerPort);
    }

    private void setAjaxPeer(Properties prop, String contextPath, String remoteServiceLocation) {
        // With no remote service location the property is not set. Otherwise the context path,
        // without its leading slash, is stripped from the location. For example, context "/app"
        // and location "app/remote" give "remote".
        if (remoteServiceLocation != null) {
            if (contextPath != null) {
                if (contextPath.startsWith("/")) {
                    contextPath = contextPath.substring(1);
                }
                if (remoteServiceLocation.startsWith(contextPath)) {
                    remoteServiceLocation = remoteServiceLocation.substring(contextPath.length());
                }
                if (remoteServiceLocation.startsWith("/")) {
                    remoteServiceLocation = remoteServiceLocation.substring(1);
                }
            }
            prop.setProperty("ajaxpeer", remoteServiceLocation);
        }
    }

    /**
     * Set the application_context property
     * 
     * @param prop
     * @param servletPath
     */
    private void setApplicationContext(Properties prop, String servletPath) {
        // Keeps the servlet path up to its last slash when it holds more than one slash, after
        // removing a trailing slash. For example, "/a/b" and "/a/b/" give "/a", while "/servlet"
        // gives "".
        String applicationContext = "";
        if (servletPath != null && servletPath.lastIndexOf('/') != servletPath.indexOf('/')) {
            if (servletPath.endsWith("/")) {
                servletPath = servletPath.substring(0, servletPath.length() - 1);
            }
            applicationContext = servletPath.substring(0, servletPath.lastIndexOf('/'));
        }
        prop.setProperty("application_context", applicationContext);
    }

    private void recordRenderError(HttpSession session, Throwable t) {
        session.setAttribute("ahRenderError", t);
        // A prompt request is not logged. Its prompt page is stored so PromptDialogService can
        // send it to the client. Any other failure is logged and sets the error state.
        if (t instanceof WrapException && ((WrapException)t).isNeedPrompts()) {
            session.setAttribute("ahPromptsPage", ((WrapException)t).getPromptPage());
            setRenderState(session, RenderState.waitingForPrompts);
        } else {
            AHBaseUtils.logException(t);
            setRenderState(session, RenderState.error);
        }
    }
}
