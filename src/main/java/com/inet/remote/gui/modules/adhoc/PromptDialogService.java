/*
 * Receives the prompt dialog's submission for the AdHoc preview. Parameters whose names start with
 * "prompt" are stored in the session as "promptProperties" with the state promptsSet, and
 * AdHocPreviewService merges them into its next export. A request without prompt parameters gets
 * back the prompt page that AdHocPreviewService saved under "ahPromptsPage". A "gwt" parameter
 * passes the whole request to a session-bound CascadingPromptService when the htmlprompt plugin is
 * loaded, and otherwise receives an HTTP 500.
 */
package com.inet.remote.gui.modules.adhoc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.inet.adhoc.viewer.AdHocRenderData;
import com.inet.adhoc.viewer.WrapException;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.prompt.shared.PromptService;
import com.inet.report.util.Base64;
import com.inet.viewer.PromptData;
import com.inet.viewer.PromptValue;
import com.inet.viewer.ViewerException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.Service;

public class PromptDialogService implements Service {

    /** The singleton instance of the service. */
    public static final PromptDialogService instance = new PromptDialogService();

    @Override
    public String getId() {
        return "adhoc.promptdialog";
    }

    @Override
    public int getVersion() {
        return 0;
    }

    /**
     * A GWT RPC servlet built for one request. It finds cascading default values by running the
     * session's render data with the parent prompt values set, then reading the prompt list from
     * the resulting WrapException.
     */
    public static class CascadingPromptService extends RemoteServiceServlet implements PromptService {

        private final HttpSession session;

        public CascadingPromptService(HttpSession session) {
            this.session = session;
        }

        @Override
        public String[][] getCascadingDefaultValues(String reportLocation, String name, String[] parentValues,
                String[] parentNames) {
            Object renderDataObj = session.getAttribute("ahRenderData");
            if (!(renderDataObj instanceof AdHocRenderData)) {
                return null;
            }

            AdHocRenderData renderData = (AdHocRenderData)renderDataObj;
            try {
                Properties prop = new Properties();
                // Handles each values separately
                for (int i = 0; i < parentNames.length; i++) {
                    String cascadingPromptName = parentNames[i];
                    // Names and values are paired by index. For example, parent "Country" with
                    // value "'DE'" sets "promptCountry" to "formula:'DE'".
                    prop.setProperty("prompt" + cascadingPromptName, "formula:" + parentValues[i]);
                }
                // Both calls run only to provoke the prompt exception. If neither throws, the
                // method returns null.
                renderData.getExportChunkCount(prop);
                renderData.getPageCount();
                // no exception - means no prompts required
            } catch (ViewerException e) {
                // Other viewer exceptions, and wrap exceptions that need no prompts, fall through
                // to null.
                if (e instanceof WrapException) {
                    if (((WrapException)e).isNeedPrompts()) {
                        // iterate the prompts
                        for (PromptData promptData : ((WrapException)e).getPrompts()) {
                            // check the prompt name
                            String promptName = promptData.getName();
                            // Only the first prompt with the requested name is used. Each of its
                            // default values becomes a value and description pair.
                            if (promptName != null && promptName.equals(name)) {
                                // and retrieve the list values
                                Vector<Object> values = promptData.getDefaultValues();
                                String[][] valueDescriptions = new String[values.size()][2];
                                for (int j = 0; j < values.size(); j++) {
                                    valueDescriptions[j] = formatPromptValue(values.get(j), promptData.getType());
                                }
                                return valueDescriptions;
                            }
                        }
                    }
                }
            }

            return null;
        }

        /**
         * Returns a two-element array holding the value as formula text and its description, which
         * is null unless the value was a PromptValue.
         */
        private String[] formatPromptValue(Object value, int type) {
            String description = null;
            if (value instanceof PromptValue) {
                PromptValue promptValue = (PromptValue)value;
                value = promptValue.getValue();
                description = promptValue.getDescription();
            }

            if (value instanceof Date) {
                String datePattern = "";
                // The type is reduced modulo 128 to choose the pattern, giving for example
                // "Date(yyyy, MM, dd)". A date with any other type becomes an empty string.
                switch (type % 128) {
                    case 9:
                    case 265:
                        datePattern = "yyyy, MM, dd";
                        value = "Date(" + new SimpleDateFormat(datePattern).format(value) + ")";
                        break;
                    case 10:
                    case 266:
                        datePattern = "H, m, s";
                        value = "Time(" + new SimpleDateFormat(datePattern).format(value) + ")";
                        break;
                    case 15:
                    case 271:
                        datePattern = "yyyy, MM, dd, H, m, s";
                        value = "DateTime(" + new SimpleDateFormat(datePattern).format(value) + ")";
                        break;
                    default:
                        value = "";
                        break;
                }
            } else if (value instanceof Object[]) {
                // Elements are formatted recursively with the same type and joined with commas in
                // brackets; their descriptions are dropped.
                Object[] values = (Object[])value;
                StringBuffer result = new StringBuffer("[");
                for (int j = 0; j < values.length; j++) {
                    Object object = values[j];
                    if (j != 0) {
                        result.append(",");
                    }
                    result.append(formatPromptValue(object, type)[0]);
                }
                result.append("]");
                value = result.toString();
            } else if (value instanceof String) {
                // Single quotes are doubled inside the quoted literal, so it's becomes 'it''s'.
                value = '\'' + ((String)value).replace("'", "''") + '\'';
            } else if (value instanceof byte[]) {
                value = Base64.encodeBytes((byte[])value);
            }

            // Values of other kinds pass through String.valueOf, so a null value becomes "null".
            return new String[] {String.valueOf(value), description};
        }

        @Override
        public Date getTime() {
            return new Date();
        }

    }

    @Override
    public void service(Connection conn) throws IOException {
        HttpServletRequest request = conn.getRequest();
        HttpSession session = conn.getUserInstance().getSession();

        if (BaseUtils.isInfo()) {
            BaseUtils.info("PromptDialogService called...");
        }

        Properties promptProperties = new Properties();

        Enumeration<?> parameterNames = request.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            Object parameterName = parameterNames.nextElement();
            if (parameterName instanceof String) {
                String parameterValue = request.getParameter(parameterName.toString());

                if (BaseUtils.isInfo()) {
                    BaseUtils.info("Recieved Prompt-Service Value: " + parameterName + "=" + parameterValue);
                }

                // Every "prompt..." parameter is kept with its name as the property key, as the
                // preview service expects.
                if (parameterName.toString().startsWith("prompt")) {
                    promptProperties.put(parameterName, parameterValue);
                } else if ("gwt".equals(parameterName.toString())) {
                    // Handle cascading prompts if supported
                    if (ServerPluginManager.getInstance().isPluginLoaded("htmlprompt")) {
                        try {
                            // answer the GWT request with a prompt service bound to this session
                            CascadingPromptService promptService = new CascadingPromptService(session);
                            // The servlet must be initialised with the container's config before
                            // it can answer the RPC call.
                            promptService.init(conn.getServlet().getServletConfig());
                            promptService.service(conn.getRequest(), conn.getResponse());
                            return;
                        } catch (Throwable th) {
                            // A failing RPC call is logged and falls through to the 500 response.
                            if (BaseUtils.isError()) {
                                BaseUtils.error(th);
                            }
                        }
                    } else if (BaseUtils.isWarning()) {
                        BaseUtils.warning("Plugin 'htmlprompt' not installed, cannot handle cascading prompts in AdHoc!");
                    }
                    // Prompt values collected before the "gwt" parameter are discarded, because
                    // the method returns here.
                    conn.getResponse().setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    conn.getOutputStream().write(
                            "Cascading Prompts require the 'htmlprompt' plugin to be installed on the server".getBytes());
                    return;
                }
            } else if (BaseUtils.isInfo()) {
                BaseUtils.info("Recieved Prompt-Service Value: " + parameterName);
            }
        }

        if (promptProperties.size() > 0) {
            session.setAttribute("promptProperties", promptProperties);
            // Setting promptsSet tells the preview side that new values are waiting in the
            // session.
            AdHocPreviewService.setRenderState(session, AdHocPreviewService.RenderState.promptsSet);
        } else {
            Object prompts = session.getAttribute("ahPromptsPage");
            // If no prompt page is stored, the response stays empty.
            if (prompts instanceof String) {
                byte[] bytes = ((String)prompts).getBytes(StandardCharsets.UTF_8);
                conn.getOutputStream().write(bytes);
            }
        }

    }

}
