// The dev host (not a stand-in): console verbs to act as the Discord whitelist site (devhost.guichet.Guichet).
package devhost;

import devhost.guichet.Guichet;

/** {@code site}, {@code site link NAME DISCORD_ID [role]}, {@code site code NAME CODE}, {@code site block|unblock NAME}, {@code site bank NAME}. */
final class SiteVerbs {
    static final String VERBS = "site [link NAME DISCORD_ID [role] | code NAME CODE | block NAME | unblock NAME | bank NAME]";

    private SiteVerbs() { }

    static void run(String[] words) {
        Guichet site = Guichet.get();
        if (site == null) {
            System.out.println("No guichet: set enabled = true under [whitelist] in <world>/serverconfig/copainmods-server.toml and restart.");
            return;
        }
        String verb = words.length > 1 ? words[1] : "";
        System.out.println("(site) " + switch (verb) {
            case "" -> String.join("\n(site) ", site.rows());
            case "link" -> site.link(words[2], words[3], words.length > 4 && words[4].equals("role"));
            case "code" -> site.enterCode(words[2], words[3]);
            case "block", "unblock" -> site.block(words[2], verb.equals("block"));
            case "bank" -> String.valueOf(site.bank(words[2]));
            default -> "Unknown: " + VERBS;
        });
    }
}
