/*
 * Runs UsageCollector against local UsageServer instances that stand in for Assemblers and
 * Dgraphs, and checks the CSV usage log it writes; a second test feeds XML usage documents
 * straight to UsageParser. The first test starts four servers and sends queries to one Assembler
 * and one Dgraph. It then provisions "shop" in the JVM-wide in-memory provisioning store and
 * configures two broken components: an Assembler given the wrong password and a Dgraph under a
 * host id that was never provisioned. Only the two reachable components may add rows, each
 * carrying the query count its server reports.
 */
package com.midadex.usage.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.eac.client.ApplicationType;
import com.midadex.eac.client.HostType;
import com.midadex.eac.client.ProvisioningService;
import com.midadex.soleng.eac.toolkit.component.DgraphComponent;
import com.midadex.soleng.eac.toolkit.component.cluster.AppServerCluster;
import com.midadex.soleng.eac.toolkit.component.cluster.DgraphCluster;
import com.midadex.soleng.eac.toolkit.util.http.Credentials;
import com.midadex.usage.LogEntry;
import com.midadex.usage.stubs.UsageServer;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

public class UsageCollectorTest {

    /**
     * getResponseCode sends the request, so each call counts as one query on the server; closing
     * the stream afterwards releases the connection.
     */
    private static void query(String url, String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Authorization", authorization);
        assertEquals(200, connection.getResponseCode());
        connection.getInputStream().close();
    }

    /**
     * The element id is built from the port, so two Dgraphs on different ports always get distinct
     * ids.
     */
    private static DgraphComponent dgraph(String hostId, int port) {
        DgraphComponent dgraph = new DgraphComponent();
        dgraph.setElementId("Dgraph" + port);
        dgraph.setHostId(hostId);
        dgraph.setPort(port);
        return dgraph;
    }

    @Test
    public void logsOneRowPerReachableUrl(@TempDir Path workingDir) throws Exception {
        // Rounded down to the whole second because UsageServer keeps its start time in whole
        // seconds. For example, a clock of 1700000000750 ms gives 1700000000000, and a server
        // started in that second logs exactly that value.
        long before = System.currentTimeMillis() / 1000 * 1000;
        // Port 0 picks a free port. deniedAssembler has the same password as assembler, but the
        // collector is given "wrong" for it, so every request it makes there gets 401.
        UsageServer assembler = new UsageServer(0, "/assembler", "admin", "secret");
        UsageServer deniedAssembler = new UsageServer(0, "/assembler", "admin", "secret");
        UsageServer dgraph = new UsageServer(0, null, null, null);
        UsageServer unknownHostDgraph = new UsageServer(0, null, null, null);
        // Taken after all four servers are built, because each server fixes its start time in its
        // constructor.
        long after = System.currentTimeMillis();
        String assemblerUrl = "http://127.0.0.1:" + assembler.getPort() + "/assembler";
        String dgraphUrl = "http://127.0.0.1:" + dgraph.getPort();
        String basic = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8));
        // Two Assembler queries and three Dgraph queries, so the expected usages are 2 and 3. The
        // usage request itself does not increment the server's counter.
        query(assemblerUrl + "/json/search?Ntt=tv", basic);
        query(assemblerUrl + "/json/search?Ntt=radio", basic);
        for (int i = 0; i < 3; i++) {
            query(dgraphUrl + "/search?N=" + i, null);
        }

        new ProvisioningService().getProvisioningService().provisionApplication(
                new ApplicationType("shop", new HostType[] { new HostType("dgraphHost", "127.0.0.1") }));
        AppServerCluster appServerCluster = new AppServerCluster();
        appServerCluster.addAssembler(assemblerUrl, new Credentials("admin", "secret"));
        appServerCluster.addAssembler("http://127.0.0.1:" + deniedAssembler.getPort() + "/assembler",
                new Credentials("admin", "wrong"));
        DgraphCluster dgraphCluster = new DgraphCluster();
        dgraphCluster.setEnabled(true);
        dgraphCluster.setDgraphs(Arrays.asList(dgraph("dgraphHost", dgraph.getPort()),
                dgraph("unknownHost", unknownHostDgraph.getPort())));
        UsageCollector collector = new UsageCollector();
        collector.setAppName("shop");
        // Nothing listens on this port; the in-memory ProvisioningService answers whatever EAC
        // address is set.
        collector.setEacHost("localhost");
        collector.setEacPort(8888);
        collector.setWorkingDir(workingDir.toString());
        collector.setUsageLogDir("logs/usage");
        collector.setAppServerClusters(Collections.singletonList(appServerCluster));
        collector.setDgraphClusters(Collections.singletonList(dgraphCluster));

        collector.collectUsage();

        // The relative usage log dir is resolved under the working directory, and the file name
        // comes from UsageCollector itself.
        List<String> lines = Files.readAllLines(
                workingDir.resolve("logs/usage").resolve(UsageCollector.getLogFileName()), StandardCharsets.UTF_8);
        assertEquals("#Logger timestamp,entry type,EAC app name,polled url,asm/ dgraph start time,"
                + "seconds since asm/ dgraph start,cumulative usage", lines.get(0));
        // Header plus exactly two rows: the 401 Assembler and the unprovisioned-host Dgraph must
        // add nothing. Printing the lines makes a failure easy to read.
        assertEquals(3, lines.size(), lines.toString());
        // Assembler rows are expected before Dgraph rows.
        LogEntry asmRow = new LogEntry(lines.get(1));
        LogEntry dgraphRow = new LogEntry(lines.get(2));
        assertEquals(Arrays.asList("asm", "shop", assemblerUrl + "/admin?op=usage", 2L),
                Arrays.asList(asmRow.getComponentType(), asmRow.getAppName(), asmRow.getPolledUrl(), asmRow.getLoggedUsage()));
        assertEquals(Arrays.asList("dgraph", "shop", dgraphUrl + "/admin?op=usage", 3L),
                Arrays.asList(dgraphRow.getComponentType(), dgraphRow.getAppName(), dgraphRow.getPolledUrl(), dgraphRow.getLoggedUsage()));
        // The start time must fall between the rounded-down clock taken before the servers started
        // and the clock taken after them.
        for (LogEntry row : Arrays.asList(asmRow, dgraphRow)) {
            long startTime = row.getComponentStartTime().getTime();
            assertTrue(startTime >= before && startTime <= after, row.getComponentStartTime().toString());
        }
        for (UsageServer server : Arrays.asList(assembler, deniedAssembler, dgraph, unknownHostDgraph)) {
            server.stop();
        }
    }

    /**
     * UsageParser serves as the SAX content handler; namespace awareness matches the parser setup
     * this test expects.
     */
    private static UsageParser parse(String xml) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        UsageParser parser = new UsageParser();
        factory.newSAXParser().parse(new InputSource(new StringReader(xml)), parser);
        return parser;
    }

    @Test
    public void parserNeedsEveryValueAndGivesTheStartTimeInUtc() throws Exception {
        // Values come back as strings in the order start time, seconds since start, cumulative
        // usage. The epoch-seconds start time is rendered as an ISO instant in UTC.
        assertEquals(Arrays.asList("2023-11-14T22:13:20Z", "60", "7"), parse("<usage><start-time>1700000000</start-time>"
                + "<seconds-since-start>60</seconds-since-start><cumulative-usage>7</cumulative-usage></usage>").getUsage());
        // Parsing succeeds even though seconds-since-start is missing; only getUsage fails.
        UsageParser lacking = parse("<usage><start-time>1700000000</start-time><cumulative-usage>7</cumulative-usage></usage>");
        assertThrows(IllegalStateException.class, lacking::getUsage);
    }
}
