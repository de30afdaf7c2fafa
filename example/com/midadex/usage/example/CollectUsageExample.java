package com.midadex.usage.example;

import com.midadex.eac.client.ApplicationType;
import com.midadex.eac.client.HostType;
import com.midadex.eac.client.ProvisioningService;
import com.midadex.soleng.eac.toolkit.component.DgraphComponent;
import com.midadex.soleng.eac.toolkit.component.cluster.AppServerCluster;
import com.midadex.soleng.eac.toolkit.component.cluster.DgraphCluster;
import com.midadex.soleng.eac.toolkit.util.http.Credentials;
import com.midadex.usage.collection.UsageCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Does the deployment toolkit's part for one run: provisions the application and its Dgraph host
 * in the EAC stand-in, creates and configures a UsageCollector, and calls collectUsage() once.
 * <p>
 * Arguments, each optional: working dir, Assembler base URL, user, password, EAC host, EAC port,
 * Dgraph host, then one or more Dgraph ports.
 */
public class CollectUsageExample {

    /**
     * The provisioned application, the collector's app name and nothing else share this ID, so all
     * three places must agree.
     */
    private static final String APP_NAME = "usageApp";

    /**
     * Links each Dgraph component to the one provisioned host, whose hostname is values[6].
     */
    private static final String DGRAPH_HOST_ID = "dgraphHost";

    public static void main(String[] args) {
        String[] defaults = { "usage-app", "http://localhost:8006/assembler", "admin", "admin",
                "localhost", "8888", "localhost", "15000", "15001" };
        // Given Dgraph ports replace the default ones; any other argument left out keeps its default.
        String[] values = defaults;
        // Eight or more arguments reach the first Dgraph port, so every value comes from args and
        // both default ports are dropped.
        if (args.length > 7) {
            values = args;
        } else {
            // values is the defaults array itself, so seven or fewer arguments overwrite only the
            // leading defaults; two arguments, for example, replace the working dir and Assembler
            // URL and keep ports 15000 and 15001.
            System.arraycopy(args, 0, defaults, 0, args.length);
        }

        new ProvisioningService().getProvisioningService().provisionApplication(new ApplicationType(
                APP_NAME, new HostType[] { new HostType(DGRAPH_HOST_ID, values[6]) }));

        AppServerCluster appServerCluster = new AppServerCluster();
        appServerCluster.addAssembler(values[1], new Credentials(values[2], values[3]));

        List<DgraphComponent> dgraphs = new ArrayList<DgraphComponent>();
        for (int i = 7; i < values.length; i++) {
            DgraphComponent dgraph = new DgraphComponent();
            // i starts at 7, so the first port gets element ID Dgraph1, the next Dgraph2.
            dgraph.setElementId("Dgraph" + (i - 6));
            dgraph.setHostId(DGRAPH_HOST_ID);
            // A port argument that is not a whole number throws NumberFormatException before
            // anything is collected.
            dgraph.setPort(Integer.parseInt(values[i]));
            dgraphs.add(dgraph);
        }
        DgraphCluster dgraphCluster = new DgraphCluster();
        dgraphCluster.setEnabled(true);
        dgraphCluster.setDgraphs(dgraphs);

        UsageCollector collector = new UsageCollector();
        collector.setElementId("UsageCollector");
        collector.setAppName(APP_NAME);
        collector.setEacHost(values[4]);
        collector.setEacPort(Integer.parseInt(values[5]));
        collector.setWorkingDir(values[0]);
        collector.setUsageLogDir("logs/usage");
        collector.setAppServerClusters(Collections.singletonList(appServerCluster));
        collector.setDgraphClusters(Collections.singletonList(dgraphCluster));
        collector.collectUsage();
    }
}
