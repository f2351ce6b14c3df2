// Looks up the page ranks and domain ranks of the urls given on the command line. Run it from the
// project root after `mvn -B verify`, with the rank server (or the stand-in in stubs/) running:
//   java -cp "client/target/*:galsano-hidden/target/*" example/Example.java http://localhost:8080/ <url>...
// The api key, when the server wants one, is taken from the GALSANO_API_KEY environment variable.

import com.obdera.di.pr.client.api.DomainRanksRequest;
import com.obdera.di.pr.client.api.GalsaNo;
import com.obdera.di.pr.client.api.InternationalizedUrl;
import com.obdera.di.pr.client.api.RanksRequest;
import com.obdera.di.pr.client.api.Rank;
import com.obdera.di.pr.client.impl.GalsaNoImpl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Example {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: Example <server address> <url>...");
            System.exit(2);
        }
        GalsaNo galsaNo = new GalsaNoImpl(args[0], System.getenv("GALSANO_API_KEY"));
        List<InternationalizedUrl> forPageRank = new ArrayList<>();
        List<InternationalizedUrl> forDomainRank = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            InternationalizedUrl url = new InternationalizedUrl(args[i], StandardCharsets.UTF_8);
            boolean validForPageRank = galsaNo.isValidForPageRank(url);
            boolean validForDomainRank = galsaNo.isValidForDomainRank(url);
            System.out.println(args[i] + ": valid for page rank " + validForPageRank + ", for domain rank " + validForDomainRank);
            if (validForPageRank) {
                forPageRank.add(url);
            }
            if (validForDomainRank) {
                forDomainRank.add(url);
            }
        }
        print("Page ranks", forPageRank, galsaNo.findRanks(new RanksRequest(forPageRank)).getRanks());
        print("Domain ranks", forDomainRank, galsaNo.findRanks(new DomainRanksRequest(forDomainRank)).getRanks());
    }

    private static void print(String title, List<InternationalizedUrl> urls, List<Rank> ranks) {
        System.out.println(title + ":");
        for (int i = 0; i < urls.size(); i++) {
            System.out.println("  " + ranks.get(i).getValue() + "  " + urls.get(i).getUrl());
        }
    }
}
