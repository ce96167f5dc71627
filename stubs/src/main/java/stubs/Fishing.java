// Stand-in for the game server's Willow Pond fishing (one per account), which this project does not hold.
// Phases READY -> WAIT -> NIBBLE -> BITE -> REEL run on this server's clock; a reel strike scores when the
// marker, computed exactly as FishingGame.update draws it, lies inside the green target.
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

final class Fishing {
    private record Catch(long id, String species, int grams, long caughtAt) {}
    private static final AtomicLong IDS = new AtomicLong();
    private static final int MISSES_ALLOWED = 2, PAGE = 6;
    private final Random random = new Random();
    private final List<Catch> catches = new ArrayList<>(); // newest first
    boolean equipped;
    private String phase = "READY", message = "";
    private long since = System.currentTimeMillis(), waitMs, nibbleMs, biteMs = 2_500, reelMs = 15_000, escapedAt = -1;
    private double width = .18, base = .5, targetPhase;
    private int need = 3, sweepMs = 1_000, hits, misses, grams;

    synchronized String handle(String op, long now) {
        advance(now);
        String before = phase;
        switch (op) {
            case "STATE" -> { }
            case "EQUIP" -> { equipped = true; message = "Rod equipped."; }
            case "UNEQUIP" -> { equipped = false; if (active()) phase = "READY"; message = ""; }
            case "CANCEL" -> { if (active()) { phase = "READY"; message = "Line reeled in."; } }
            case "CAST" -> {
                if (!equipped) return "FISH_ERROR|Equip your starter rod, then cast near or inside the pond.";
                if (!phase.equals("READY")) message = "Your line is already in the water.";
                else cast(now);
            }
            case "STRIKE" -> strike(now);
            default -> { return op.startsWith("ITEMS:") ? items(op) : "FISH_ERROR|Unknown fishing action."; }
        }
        if (phase.equals("READY") && !before.equals("READY")) since = now;
        return state(now);
    }

    private boolean active() { return !phase.equals("READY"); }

    private void cast(long now) {
        phase = "WAIT"; since = now; hits = 0; misses = 0; message = "Line cast.";
        waitMs = 2_500 + random.nextInt(3_500); nibbleMs = 1_200 + random.nextInt(1_300); biteMs = 2_000 + random.nextInt(1_000);
        width = .14 + random.nextDouble() * .08; targetPhase = random.nextDouble() * Math.PI * 2;
        double margin = width / 2 + .045; base = margin + random.nextDouble() * (1 - 2 * margin);
        need = 3; reelMs = 15_000; sweepMs = 900 + random.nextInt(400);
    }

    /** Moves the phase on by this server's clock. */
    private void advance(long now) {
        if (phase.equals("WAIT") && now - since >= waitMs) { phase = "NIBBLE"; since += waitMs; message = "Something is nibbling…"; }
        if (phase.equals("NIBBLE") && now - since >= nibbleMs) { phase = "BITE"; since += nibbleMs; message = "Bite!"; }
        if (phase.equals("BITE") && now - since > biteMs) { phase = "READY"; since += biteMs; escapedAt = since; message = "The fish got away. Strike during the bite."; }
        if (phase.equals("REEL") && now - since > reelMs) { phase = "READY"; since += reelMs; message = "Out of time. The fish slipped the hook."; }
    }

    private void strike(long now) {
        switch (phase) {
            case "BITE" -> { phase = "REEL"; since = now; message = "Hooked! Reel it in."; }
            case "REEL" -> {
                double ms = Math.max(0, now - since), p = (ms % (2d * sweepMs)) / sweepMs, marker = p <= 1 ? p : 2 - p;
                double green = base + .045 * Math.sin(ms / 900 + targetPhase);
                if (Math.abs(marker - green) <= width / 2) {
                    if (++hits >= need) land(now); else message = "Hit! " + hits + " / " + need;
                } else if (++misses > MISSES_ALLOWED) { phase = "READY"; message = "Too many misses. The fish broke free."; }
                else message = "Missed.";
            }
            case "WAIT", "NIBBLE" -> { phase = "READY"; message = "Too early. The fish was scared off."; }
            default -> message = escapedAt >= 0 && now - escapedAt < 5_000 ? "Too late. The fish got away." : "Cast your line first.";
        }
    }

    private void land(long now) {
        boolean trout = random.nextBoolean();
        grams = trout ? 350 + random.nextInt(2_050) : 120 + random.nextInt(980);
        catches.add(0, new Catch(IDS.incrementAndGet(), trout ? "trout" : "perch", grams, System.currentTimeMillis()));
        phase = "READY"; since = now;
        message = String.format(Locale.ROOT, "You caught a %s: %.3f kg!", trout ? "Rainbow trout" : "Golden perch", grams / 1_000d);
    }

    private String state(long now) {
        int[] count = new int[2], best = new int[2];
        for (Catch fish : catches) { int i = fish.species.equals("trout") ? 0 : 1; count[i]++; best[i] = Math.max(best[i], fish.grams); }
        return String.join("|", "FISH_STATE", String.valueOf(equipped), "" + count[0], "" + count[1], "" + best[0], "" + best[1],
                phase, "" + Math.max(0, now - since), "" + base, "" + hits, "" + misses, message.replace("|", "/"), "" + grams,
                "" + biteMs, "" + width, "" + base, "" + targetPhase, "" + need, "" + reelMs, "" + sweepMs);
    }

    private String items(String op) {
        String[] parts = op.split(":");
        if (parts.length != 3 || !parts[1].matches("trout|perch") || !parts[2].matches("\\d{1,6}")) return "FISH_ERROR|Unknown fish list.";
        List<Catch> mine = catches.stream().filter(fish -> fish.species.equals(parts[1])).toList();
        int page = Integer.parseInt(parts[2]);
        StringBuilder rows = new StringBuilder();
        for (Catch fish : mine.subList(Math.min(mine.size(), page * PAGE), Math.min(mine.size(), page * PAGE + PAGE)))
            rows.append(fish.id).append(',').append(fish.species).append(',').append(fish.grams).append(',').append(fish.caughtAt).append('\n');
        return "FISH_ITEMS|" + parts[1] + "|" + page + "|" + mine.size() + "|"
                + Base64.getEncoder().encodeToString(rows.toString().getBytes(StandardCharsets.UTF_8));
    }
}
