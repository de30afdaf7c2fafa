/*
 * Polls the usage admin URL of configured assemblers and dgraphs for this EAC application and
 * writes one row per answering URL to a log file named by year and month. collectUsage builds one
 * SAX parser and opens the log. It then takes assembler URLs and credentials from the app server
 * clusters, and builds dgraph URLs by matching each dgraph's host ID against the hosts returned by
 * the provisioning web service. For each URL, an HTTP GET fetches the XML and the shared
 * UsageParser extracts start time, seconds since start and cumulative usage. Each row is prefixed
 * with a timestamp, the entry type, the app name and the URL. Rows of each entry type are written
 * in one batch after all its URLs are tried.
 */
package com.midadex.usage.collection;

import com.midadex.eac.client.HostType;
import com.midadex.eac.client.ProvisioningPort;
import com.midadex.eac.client.ProvisioningService;
import com.midadex.soleng.eac.toolkit.base.EacElement;
import com.midadex.soleng.eac.toolkit.component.AssemblerUpdateComponent;
import com.midadex.soleng.eac.toolkit.component.DgraphComponent;
import com.midadex.soleng.eac.toolkit.component.cluster.AppServerCluster;
import com.midadex.soleng.eac.toolkit.component.cluster.DgraphCluster;
import com.midadex.soleng.eac.toolkit.exception.EacCommunicationException;
import com.midadex.soleng.eac.toolkit.util.http.Credentials;
import com.midadex.soleng.eac.toolkit.utility.HttpClientUtility;
import com.midadex.soleng.eac.toolkit.utils.PathUtils;
import com.midadex.usage.logger.UsageLogger;
import com.midadex.usage.util.DateUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.ws.BindingProvider;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Relies on EacElement for the working directory, app name, EAC host and port and the SSL flag,
 * which are read here but never set.
 */
public class UsageCollector extends EacElement {

    /**
     * Appended to each dgraph base URL and passed to the assembler URL lookup.
     */
    public static final String USAGE_URL = "/admin?op=usage";

    private static final String PROVISIONING_SERVICE_PATH = "/eac/ProvisioningService";

    private static final String EXTERNAL_ENTITY_FEATURE = "http://xml.org/sax/features/external-general-entities";

    private static final String EXTERNAL_PARAMETER_ENTITY_FEATURE =
            "http://xml.org/sax/features/external-parameter-entities";

    private static final String DISALLOW_DOCTYPE_DECLARATION_FEATURE =
            "http://apache.org/xml/features/disallow-doctype-decl";

    private static final Logger LOGGER = Logger.getLogger(UsageCollector.class.getName());

    /**
     * Column names in the order each row is built: four fields set in collectUsage, then the three
     * from UsageParser.getUsage; LogEntry splits lines in this same order.
     */
    private static final List<String> LOG_HEADER = Arrays.asList("#Logger timestamp",
        "entry type", "EAC app name", "polled url", "asm/ dgraph start time",
        "seconds since asm/ dgraph start", "cumulative usage");

    private static final String ASSEMBLER_ENTRY_TYPE = "asm";

    private static final String DGRAPH_ENTRY_TYPE = "dgraph";

    /**
     * Combined with the suffix by getLogFileName to form the monthly file name.
     */
    public static final String USAGE_LOG_FILE_PREFIX = "usageStats-";

    public static final String USAGE_LOG_FILE_SUFFIX = ".log";

    private List<AppServerCluster> appServerClusters;

    private List<DgraphCluster> dgraphClusters;

    /**
     * Resolved against the working directory by PathUtils.getAbsolutePath before use.
     */
    private String usageLogDir;

    public void setUsageLogDir(String usageLogDir) {
        this.usageLogDir = usageLogDir;
    }

    public String getUsageLogDir() {
        return usageLogDir;
    }

    public void setAppServerClusters(List<AppServerCluster> appServerClusters) {
        this.appServerClusters = appServerClusters;
    }

    public List<AppServerCluster> getAppServerClusters() {
        return appServerClusters;
    }

    public void setDgraphClusters(List<DgraphCluster> dgraphClusters) {
        this.dgraphClusters = dgraphClusters;
    }

    public List<DgraphCluster> getDgraphClusters() {
        return dgraphClusters;
    }

    public void collectUsage() {
        LOGGER.fine("Starting usage statistics collection");

        // Create the factory object
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        parserFactory.setValidating(false);

        SAXParser saxParser = null;

        // DOCTYPE declarations are disallowed and external general and parameter entities are
        // turned off, so the fetched XML cannot pull in or expand outside content; a parser that
        // does not recognise a feature fails here.
        try {
            // Secure against external content attacks.

            parserFactory.setFeature(DISALLOW_DOCTYPE_DECLARATION_FEATURE, true);
            parserFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            parserFactory.setFeature(EXTERNAL_ENTITY_FEATURE, false);
            parserFactory.setFeature(EXTERNAL_PARAMETER_ENTITY_FEATURE, false);

            saxParser = parserFactory.newSAXParser();

        } catch (ParserConfigurationException e) {
            // Parser setup failure is logged and rethrown unchecked before the log file is opened
            // or any URL is polled.
            LOGGER.log(Level.SEVERE, "Error creating SAX parser", e);
            throw new RuntimeException(e);
        } catch (SAXNotRecognizedException e) {
            LOGGER.log(Level.SEVERE, "Error creating SAX parser", e);
            throw new RuntimeException(e);
        } catch (SAXNotSupportedException e) {
            LOGGER.log(Level.SEVERE, "Error creating SAX parser", e);
            throw new RuntimeException(e);
        } catch (SAXException e) {
            LOGGER.log(Level.SEVERE, "Error creating SAX parser", e);
            throw new RuntimeException(e);
        }

        try {
            // The log file is opened before any URL is polled, so a failure to open it aborts the
            // run.
            UsageLogger usageLogger = getUsageLogger();
            // One handler is shared by all URLs; its startDocument clears its values at the start
            // of each parse.
            UsageParser usageParser = new UsageParser();

            // Assembler URLs come with their credentials; the dgraph URLs built below carry null
            // credentials.
            Map<String, Credentials> assemblerUrls =
                    AssemblerUpdateComponent.getAssemblerUrlsAndCredentials(appServerClusters, USAGE_URL);
            if (!assemblerUrls.isEmpty()) {
                // Assembler rows are written before dgraph URLs are looked up, so a later
                // provisioning failure still leaves them in the log.
                collectUsage(ASSEMBLER_ENTRY_TYPE, assemblerUrls, usageParser, saxParser, usageLogger);
            }

            Map<String, Credentials> dgraphUrls = getDgraphUsageUrls();
            if (!dgraphUrls.isEmpty()) {
                collectUsage(DGRAPH_ENTRY_TYPE, dgraphUrls, usageParser, saxParser, usageLogger);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error collecting usage statistics", e);
            throw new RuntimeException(e);
        }

        LOGGER.fine("Finished usage statistics collection");
    }

    /**
     * Path is the absolute usage log directory, the platform separator, then the monthly file
     * name; the logger is opened with LOG_HEADER and an IOException is rethrown unchecked.
     */
    private UsageLogger getUsageLogger() {
        UsageLogger usageLogger = null;

        StringBuilder logFileName = new StringBuilder();

        logFileName.append(PathUtils.getAbsolutePath(getWorkingDir(), getUsageLogDir()));
        logFileName.append(File.separator);
        logFileName.append(getLogFileName());

        try {
            LOGGER.fine("Usage statistics will be collected at:" + logFileName);
            usageLogger = new UsageLogger(logFileName.toString(), LOG_HEADER);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return usageLogger;
    }

    public static String getLogFileName() {
        Calendar calendar = DateUtil.getUsCalendar();
        StringBuilder logFileName = new StringBuilder();

        logFileName.append(USAGE_LOG_FILE_PREFIX);
        logFileName.append(calendar.get(Calendar.YEAR));
        logFileName.append("-");
        // Calendar months are zero-based, hence the plus one, and no zero padding is added, so
        // March of year Y gives usageStats-Y-3.log.
        logFileName.append(calendar.get(Calendar.MONTH) + 1);
        logFileName.append(USAGE_LOG_FILE_SUFFIX);

        return logFileName.toString();
    }

    /**
     * Polls the URLs one at a time and adds a row only for those that were fetched and parsed. A
     * failing URL is logged and skipped so the others still count. All collected rows are passed
     * to the logger in one call, even an empty list.
     */
    private void collectUsage(
            String entryType, Map<String, Credentials> usageUrls, UsageParser usageParser,
            SAXParser saxParser, UsageLogger usageLogger) {

        List<List<String>> usageStats = new ArrayList<List<String>>();
        for (Map.Entry<String, Credentials> urlEntry : usageUrls.entrySet()) {
            try {
                LOGGER.fine("Collecting usage statistics from URL: " + urlEntry.getKey());

                // A malformed URL makes new URI throw URISyntaxException, which the catch below
                // logs before moving to the next URL.
                HttpClientBuilder httpClientBuilder = HttpClientUtility.getHttpClient(new URI(urlEntry.getKey()));

                List<String> usageStat = new ArrayList<String>();
                // Parsing runs before the row is filled, so a failed fetch adds nothing; getUsage
                // below also throws if a value is missing, which likewise skips the URL.
                parseUsage(urlEntry.getKey(), urlEntry.getValue(), usageParser, saxParser, httpClientBuilder);

                // The timestamp is taken after the response has been parsed.
                usageStat.add(DateUtil.getCurrentUtcTimeStampString());
                usageStat.add(entryType);
                usageStat.add(getAppName());
                usageStat.add(urlEntry.getKey());

                usageStat.addAll(usageParser.getUsage());

                usageStats.add(usageStat);

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,
                    "Error collecting usage statistics from URL: " + urlEntry.getKey(), e);
            }
        }

        try {
            // An IOException while writing ends collection for this entry type and all later ones.
            usageLogger.log(usageStats);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches one usage URL with an HTTP GET and streams the body, decoded as UTF-8, into the
     * shared handler.
     */
    private void parseUsage(
            String usageUrl, Credentials urlCredentials, UsageParser usageParser,
            SAXParser saxParser, HttpClientBuilder httpClientBuilder) throws IOException {
        HttpGet httpget = new HttpGet(usageUrl);
        InputStream inputStream = null;
        HttpResponse response = null;
        CloseableHttpClient httpClient = null;
        try {
            if (urlCredentials != null) {
                // Credentials change both the builder and the request, so they must be applied
                // before build() and are cleared again in finally.
                urlCredentials.applyCredentials(httpClientBuilder, httpget);
            }

            httpClient = httpClientBuilder.build();
            response = httpClient.execute(httpget);
            StatusLine statusLine = response.getStatusLine();

            // Any code outside 200 to 299 throws; for a 404 the message carries the URL, the code
            // and the reason phrase, and finally still releases the response.
            if (isStatusCodeInvalid(statusLine.getStatusCode())) {
                throw new RuntimeException(getErrorPhrase(usageUrl, statusLine));
            }

            if (response != null) {
                if (response.getEntity() != null) {
                    inputStream = response.getEntity().getContent();

                    InputSource input = new InputSource(inputStream);
                    input.setEncoding("UTF-8");
                    saxParser.parse(input, usageParser);
                }
            }

        } catch (SAXException e) {
            throw new RuntimeException(e);
        } catch (AuthenticationException e) {
            throw new RuntimeException(e);
        } finally {
            if (urlCredentials != null) {
                urlCredentials.clearCredentials(httpClientBuilder, httpget);
            }

            IOUtils.closeQuietly(inputStream);
            if (response != null) {
                EntityUtils.consume(response.getEntity());
            }
            IOUtils.closeQuietly(httpClient);
        }
    }

    /**
     * Only enabled clusters contribute. With no dgraph clusters set it returns an empty map
     * without calling the provisioning service.
     */
    private Map<String, Credentials> getDgraphUsageUrls() {

        Map<String, Credentials> dgraphUrls = new HashMap<String, Credentials>();
        HostType[] hosts = null;
        if (dgraphClusters != null) {
            try {
                // One provisioning call fetches the hosts of the application named by appName; any
                // error here aborts collection.
                hosts = getProvisioningPort().getApplication(appName).getHosts();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            for (DgraphCluster cluster : dgraphClusters) {
                if (cluster.isEnabled()) {
                    for (DgraphComponent dgraph : cluster.getDgraphs()) {
                        String hostId = dgraph.getHostId();
                        StringBuilder url = new StringBuilder();
                        // Scans the EAC hosts for the dgraph's host ID and stops at the first
                        // match.
                        for (HostType host : hosts) {
                            if (hostId.equals(host.getHostID())) {
                                String certFile = dgraph.getCertFile();
                                if (certFile != null && !"".equals(certFile)) {
                                    url.append("https://");
                                } else {
                                    url.append("http://");
                                }
                                url.append(host.getHostname());
                                url.append(":").append(dgraph.getPort());
                                url.append(USAGE_URL);
                                // URLs are map keys, so two dgraphs resolving to the same host and
                                // port give one entry and are polled once.
                                dgraphUrls.put(url.toString(), null);
                                break;
                            }
                        }
                        // An empty builder means no host matched; the dgraph is logged as a
                        // warning and gets no URL.
                        if ("".equals(url.toString())) {
                            LOGGER.log(Level.WARNING,
                                "No host '" + hostId + "' found in EAC " +
                                        "for dgraph '" + dgraph.getElementId() + "'");
                        }
                    }
                }
            }
        }

        return dgraphUrls;
    }

    private ProvisioningPort getProvisioningPort() throws EacCommunicationException {
        String serviceUrl = (isSslEnabled() ? "https://" : "http://");
        serviceUrl += eacHost + ":" + eacPort + PROVISIONING_SERVICE_PATH;

        ProvisioningService provisioningService = new ProvisioningService();
        ProvisioningPort provisioningPort = provisioningService.getProvisioningService();

        Map<String, Object> requestContext =
                ((BindingProvider) provisioningPort).getRequestContext();
        // Setting the endpoint address sends calls to this EAC's provisioning service path rather
        // than the client's default address.
        requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, serviceUrl);

        return provisioningPort;
    }

    private boolean isStatusCodeInvalid(int statusCode) {
        // Only 2xx counts as success: 199 and 300 both fail.
        return (statusCode < 200 || statusCode > 299);
    }

    private String getErrorPhrase(String usageUrl, StatusLine statusLine) {
        // For URL u answering 404 Not Found this gives "Unable to collect usage from URL:u. Error
        // code (404): Not Found".
        return new StringBuilder().append("Unable to collect usage from URL:").append(usageUrl).append(
            ". ").append("Error code (").append(statusLine.getStatusCode()).append("): ").append(
            statusLine.getReasonPhrase()).toString();
    }
}
