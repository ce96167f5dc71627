package client;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Unread counters for the HUD badges: mentions in area channels and unread direct messages. */
record HudUnreadCounts(int mentions, int directMessages) {
    /**
     * Reads an UNREAD_STATE|base64 reply. Rows are W\tchannel\tcount (mentions) or
     * D\tbase64(peer)\tcount (unread direct messages); other rows are skipped.
     */
    static HudUnreadCounts parse(String reply) {
        int mentions = 0, directMessages = 0;
        String payload = reply.substring(reply.indexOf('|') + 1);
        String rows = new String(Base64.getDecoder().decode(payload), StandardCharsets.UTF_8);
        for (String row : rows.split("\n")) {
            String[] fields = row.split("\t");
            if (fields.length < 3) continue;
            int count;
            try { count = Math.max(0, Integer.parseInt(fields[2].trim())); } catch (NumberFormatException bad) { continue; }
            if (fields[0].equals("W")) mentions += count;
            else if (fields[0].equals("D")) directMessages += count;
        }
        return new HudUnreadCounts(mentions, directMessages);
    }

    /** The count as the badge shows it; large counts are capped so the label fits. */
    static String badge(int count) {
        return count > 99 ? "99+" : String.valueOf(Math.max(0, count));
    }
}
