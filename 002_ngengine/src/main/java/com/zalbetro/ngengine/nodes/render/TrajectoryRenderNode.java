/*
 * Draws per-frame debug geometry on the ground plane for a character's motion-matching state and
 * can record a ten-second per-frame trace to a TSV file. The graph calls init once, which loads a
 * frame-to-direction-label map from a JSON file, and then calls execute each frame. Execute reads
 * the input ports and context values, optionally appends a trace row, and then adds lines, points
 * and arrowheads to a DebugDrawList stored in the frame context. The editor inspector edits the
 * toggles on its own copy of the node, but it reads match status and starts recording through the
 * live graph's node, whose transient fields execute updates.
 */
package com.zalbetro.ngengine.nodes.render;

import com.zalbetro.ngengine.editor.CustomInspectable;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.render.DebugDrawList;
import com.zalbetro.ngengine.runtime.LiveGraphManager;

import imgui.ImGui;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Trajectory render node — visual feedback for player state.
 *
 * Visualization layers:
 *   - Position cross: world XZ position on ground (white cross + dot)
 *   - Facing arrow: character facing direction on ground
 *   - Desired velocity (gray): DesVel from IO (WASD input direction)
 *   - Predicted future positions (orange): Trajectory.Pos at T+0.17/0.33/0.67s
 *   - Predicted past positions (green): PastTrajectory.Pos at T-0.67/0.33s
 *   - Matched future (blue): MatchedTrajectory.Pos/Dir from database
 *   - Matched past (purple): MatchedPastTrajectory.Pos/Dir from database
 *   - Current velocity (gray): actual velocity direction + magnitude
 */
@NodeInfo(name = "Trajectory Render", category = "Render")
public class TrajectoryRenderNode extends Node implements CustomInspectable {

    /**
     * Each input is typed Object and is only checked as a float[] of a minimum length where it is
     * used. Positions and directions are flat local-space XZ pairs, so a three-sample future array
     * needs 6 floats and a two-sample past array needs 4.
     */
    @In("SimPos")             public Object inSimPos = null;
    @In("SimRot")             public Object inSimRot = null;
    @In("SimVel")             public Object inSimVel = null;
    @In("DesVel")             public Object inDesVel = null;
    @In("TrajPos")            public Object inTrajPos = null;
    @In("TrajDir")            public Object inTrajDir = null;
    @In("PastTrajPos")        public Object inPastTrajPos = null;   // flat: [pos(T-0.67s)xz, pos(T-0.33s)xz]
    @In("PastTrajDir")        public Object inPastTrajDir = null;   // flat: [dir(T-0.67s)xz, dir(T-0.33s)xz]
    @In("MatchedTrajPos")     public Object inMatchedTrajPos = null;     // recorded future positions
    @In("MatchedTrajDir")     public Object inMatchedTrajDir = null;     // recorded future directions
    @In("MatchedPastTrajPos") public Object inMatchedPastTrajPos = null; // recorded past positions
    @In("MatchedPastTrajDir") public Object inMatchedPastTrajDir = null; // recorded past directions
    @In("MatchedSimPos")      public Object inMatchedSimPos = null;      // matched frame character pos
    @In("MatchedSimRot")      public Object inMatchedSimRot = null;      // matched frame character rot
    @In("MatchInfo")          public Object inMatchInfo = null;

    /**
     * Master switch for drawing only: trace recording in execute runs before this flag is checked,
     * so it still records when this is off.
     */
    @Param(value = "Enable", min = 0, max = 1)
    public boolean enable = true;

    /**
     * Passed as the last argument of every addLine and addPoint call, including the arrowheads.
     */
    @Param(value = "X-Ray", min = 0, max = 1)
    public boolean xray = true;

    // --- Layer visibility toggles ---
    @Param(value = "Position Cross", min = 0, max = 1)
    public boolean showPosition = true;

    @Param(value = "Facing Arrow", min = 0, max = 1)
    public boolean showFacing = true;

    @Param(value = "Desired Velocity", min = 0, max = 1)
    public boolean showDesiredVel = true;

    @Param(value = "Trajectory Path", min = 0, max = 1)
    public boolean showTrajectory = true;

    @Param(value = "Current Velocity", min = 0, max = 1)
    public boolean showVelocity = true;

    @Param(value = "Past Trajectory", min = 0, max = 1)
    public boolean showPastTrajectory = true;

    @Param(value = "Matched Trajectory", min = 0, max = 1)
    public boolean showMatched = true;

    // Colors
    private static final float TR = 1.0f, TG = 0.5f, TB = 0.0f;   // predicted future: orange
    /**
     * Used for matched future samples; the future and past predictions use TR/TG/TB and PR/PG/PB.
     */
    private static final float MR = 0.3f, MG = 0.7f, MB = 1.0f;    // matched: cyan-blue
    private static final float PR = 0.2f, PG = 0.8f, PB = 0.2f;    // past: green
    private static final float MPR = 0.7f, MPG = 0.3f, MPB = 0.9f; // matched past: purple

    // Direction labels: pre-computed per frame
    private static final String LABELS_PATH = "data/direction_labels.json";
    /**
     * Keys are database frame numbers taken from the JSON keys. The map is null until
     * loadDirectionLabels runs, and execute checks for that before looking up a label.
     */
    private transient HashMap<Integer, String> frameDirLabels; // full set: frame → label
    /**
     * Set before any file access, so a missing or unreadable file is never retried on a later
     * init.
     */
    private transient boolean labelsLoaded;
    private transient int labelsCount; // for UI display
    /**
     * Package-private so the inspector can read it from the live node. It holds its previous value
     * on frames where no integer matched frame is in the context.
     */
    transient String lastDirLabel = "MISS"; // updated each frame in execute()

    // Trace recording at 60fps
    private static final int RECORD_SECONDS = 10;
    /**
     * Together with RECORD_SECONDS this gives 600 rows per trace, and the inspector progress bar
     * uses both.
     */
    private static final int RECORD_FPS = 60;
    /**
     * Set by the inspector button on the live node and consumed on the next execute, which clears
     * it and starts a fresh recording.
     */
    transient boolean recordRequested;
    transient boolean recording;
    transient List<String> recordLines;
    /**
     * Counts down once per executed frame, not per wall-clock sixtieth of a second, so a trace
     * covers 600 executed frames at any frame rate.
     */
    transient int recordFramesLeft;
    /**
     * Holds the absolute path of the last saved trace, or "ERROR: " plus the exception message if
     * writing failed. The inspector shows it.
     */
    transient String lastRecordPath;

    @Override
    public void init(FrameContext ctx) {
        // Only loading happens here; labels are looked up per frame in execute.
        loadDirectionLabels();
    }

    /**
     * Parse data/direction_labels.json.
     * Format: {"frame_labels": {"100": "FWD", "250": "BWD", "400": "LEFT"}, ...}
     */
    private void loadDirectionLabels() {
        // Loading is idempotent, so repeated init calls keep the first map.
        if (labelsLoaded) return;
        labelsLoaded = true;
        // The map is created before the existence check, so execute can still look up labels
        // (getting "MISS") when the file is absent.
        frameDirLabels = new HashMap<>();

        File f = new File(LABELS_PATH);
        if (!f.exists()) {
            System.out.println("[TrajRender] No direction_labels.json found at " + LABELS_PATH);
            return;
        }
        try {
            // The reader is a hand-written scanner rather than a JSON library. It only understands
            // the "frame_labels" object of quoted key/value pairs.
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            // Find "frame_labels": { ... } block
            int idx = text.indexOf("\"frame_labels\"");
            if (idx < 0) return;
            int braceOpen = text.indexOf('{', idx);
            if (braceOpen < 0) return;
            // Find matching closing brace with depth counting
            int depth = 1, i = braceOpen + 1;
            // Nested objects raise the depth and are skipped as a whole. For {"1":"FWD"} the loop
            // stops just past the closing brace, so i - 1 indexes that brace and the substring
            // below excludes it.
            while (i < text.length() && depth > 0) {
                if (text.charAt(i) == '{') depth++;
                else if (text.charAt(i) == '}') depth--;
                i++;
            }
            String mapText = text.substring(braceOpen + 1, i - 1);
            // Parse "frameNum": "LABEL" pairs
            int pos = 0;
            // Each pass takes the next two quoted strings separated by a colon as key and value,
            // then resumes after the value's closing quote. An unquoted value makes the scanner
            // pair the key with the next quoted text it finds.
            while (pos < mapText.length()) {
                int q1 = mapText.indexOf('"', pos);
                if (q1 < 0) break;
                int q2 = mapText.indexOf('"', q1 + 1);
                if (q2 < 0) break;
                int colon = mapText.indexOf(':', q2);
                if (colon < 0) break;
                int q3 = mapText.indexOf('"', colon);
                if (q3 < 0) break;
                int q4 = mapText.indexOf('"', q3 + 1);
                if (q4 < 0) break;
                // A key that is not a plain integer throws NumberFormatException, which the catch
                // below logs. Pairs already put stay in the map, but labelsCount is not updated.
                int frame = Integer.parseInt(mapText.substring(q1 + 1, q2));
                String dir = mapText.substring(q3 + 1, q4);
                frameDirLabels.put(frame, dir);
                pos = q4 + 1;
            }
            // Duplicate frame keys keep the last value, so the count is of distinct frames.
            labelsCount = frameDirLabels.size();
            System.out.printf("[TrajRender] Loaded %d direction labels from %s%n",
                    labelsCount, LABELS_PATH);
        } catch (Exception e) {
            // Failures here are only logged, and drawing continues with whatever labels were
            // stored.
            System.err.println("[TrajRender] Failed to load direction labels: " + e.getMessage());
        }
    }

    @Override
    public void execute(FrameContext ctx) {
        // Check debug enable flag
        Boolean debugEnabled = ctx.get("csm.debugDrawEnabled", true);
        // When the context flag is false, the node neither records nor draws this frame.
        if (!debugEnabled) return;

        // Get direction label for matched frame (pre-computed)
        Object fo = ctx.get("mm3MatchedFrame");
        // For example, a matched frame of 250 with the sample map shown above gives "BWD", and a
        // frame absent from the map gives "MISS".
        if (fo instanceof Integer && frameDirLabels != null) {
            String lbl = frameDirLabels.get((Integer) fo);
            lastDirLabel = (lbl != null) ? lbl : "MISS";
        }

        // --- Trace recording at 60fps (for analysis) ---
        if (recordRequested) {
            // Clearing the request first means one button press starts exactly one recording, even
            // while the inspector keeps drawing.
            recordRequested = false;
            recording = true;
            recordLines = new ArrayList<>();
            // Header columns are 4 metadata, 3 pose, 4 velocity and 40 trajectory values, 1 total
            // cost and 16 group costs, giving 68 columns in total.
            recordLines.add(String.join("\t",
                "frame", "matchedFrame", "matchInfo", "dirLabel",
                "simPosX", "simPosZ", "simYaw",
                "velX", "velZ",
                "desVelX", "desVelZ",
                "pastP1x", "pastP1z", "pastP2x", "pastP2z",
                "trajP1x", "trajP1z", "trajP2x", "trajP2z", "trajP3x", "trajP3z",
                "pastD1x", "pastD1z", "pastD2x", "pastD2z",
                "trajD1x", "trajD1z", "trajD2x", "trajD2z", "trajD3x", "trajD3z",
                "matchPastP1x", "matchPastP1z", "matchPastP2x", "matchPastP2z",
                "matchP1x", "matchP1z", "matchP2x", "matchP2z", "matchP3x", "matchP3z",
                "matchPastD1x", "matchPastD1z", "matchPastD2x", "matchPastD2z",
                "matchD1x", "matchD1z", "matchD2x", "matchD2z", "matchD3x", "matchD3z",
                "searchCost",
                "costFootPos0", "costFootPos1",
                "costFootVel0", "costFootVel1",
                "costHandPos0", "costHandPos1",
                "costHandVel0", "costHandVel1",
                "costHipVel", "costHipH",
                "costChestPos", "costChestVel",
                "costPastTrajPos", "costFutTrajPos",
                "costPastTrajDir", "costFutTrajDir"));
            // 10 * 60 = 600 frames to record.
            recordFramesLeft = RECORD_SECONDS * RECORD_FPS;
        }

        if (recording && recordFramesLeft > 0) {
            // Decremented before the row is built, so fi below runs from 1 on the first row to 600
            // on the last.
            recordFramesLeft--;
            // Read metadata from context
            Object mi = ctx.get("mm3MatchInfo");
            Object mf = ctx.get("mm3MatchedFrame");
            Object sc = ctx.get("mm3SearchGroupCosts");
            Object tc = ctx.get("mm3SearchTotalCost");
            int matchedFrame = (mf instanceof Integer) ? (Integer) mf : -1;
            // Tabs are replaced so free-text match info cannot split into extra TSV columns.
            String matchInfo = (mi instanceof String) ? ((String) mi).replace('\t', ' ') : "";
            // Group costs are only used when at least 16 floats are present; otherwise the 16 cost
            // columns are written as zeros.
            float[] costs = (sc instanceof float[] && ((float[]) sc).length >= 16) ? (float[]) sc : new float[16];
            float totalCost = (tc instanceof Float) ? (Float) tc : 0f;
            // Read input ports
            float[] sp = (inSimPos instanceof float[] && ((float[])inSimPos).length >= 3) ? (float[]) inSimPos : new float[3];
            float[] sr = (inSimRot instanceof float[] && ((float[])inSimRot).length >= 4) ? (float[]) inSimRot : new float[4];
            float[] sv = (inSimVel instanceof float[] && ((float[])inSimVel).length >= 3) ? (float[]) inSimVel : new float[3];
            float[] dv = (inDesVel instanceof float[] && ((float[])inDesVel).length >= 3) ? (float[]) inDesVel : new float[3];
            float[] pp = (inPastTrajPos instanceof float[] && ((float[])inPastTrajPos).length >= 4) ? (float[]) inPastTrajPos : new float[4];
            float[] pd = (inPastTrajDir instanceof float[] && ((float[])inPastTrajDir).length >= 4) ? (float[]) inPastTrajDir : new float[4];
            float[] tp = (inTrajPos instanceof float[] && ((float[])inTrajPos).length >= 6) ? (float[]) inTrajPos : new float[6];
            float[] td = (inTrajDir instanceof float[] && ((float[])inTrajDir).length >= 6) ? (float[]) inTrajDir : new float[6];
            float[] mpp = (inMatchedPastTrajPos instanceof float[] && ((float[])inMatchedPastTrajPos).length >= 4) ? (float[]) inMatchedPastTrajPos : new float[4];
            float[] mp = (inMatchedTrajPos instanceof float[] && ((float[])inMatchedTrajPos).length >= 6) ? (float[]) inMatchedTrajPos : new float[6];
            float[] mpd = (inMatchedPastTrajDir instanceof float[] && ((float[])inMatchedPastTrajDir).length >= 4) ? (float[]) inMatchedPastTrajDir : new float[4];
            float[] md = (inMatchedTrajDir instanceof float[] && ((float[])inMatchedTrajDir).length >= 6) ? (float[]) inMatchedTrajDir : new float[6];
            // yaw = 2*atan2(rot.y, rot.w), heading = (sin(yaw), cos(yaw))
            float yaw = 2.0f * (float) Math.atan2(sr[1], sr[3]);
            // Example: on the third recorded frame recordFramesLeft is 597, giving fi = 600 - 597
            // = 3.
            int fi = RECORD_SECONDS * RECORD_FPS - recordFramesLeft;
            // Build row
            StringBuilder sb = new StringBuilder();
            // The first 11 columns hold positions and velocities in world X and Z only; Y
            // components are not recorded.
            sb.append(String.format("%d\t%d\t%s\t%s\t%.4f\t%.4f\t%.2f\t%.4f\t%.4f\t%.4f\t%.4f",
                fi, matchedFrame, matchInfo, lastDirLabel,
                sp[0], sp[2], Math.toDegrees(yaw),
                sv[0], sv[2],
                dv[0], dv[2]));
            // The array blocks are appended in header order: past positions, future positions,
            // past directions, future directions, then the same four for the matched frame.
            for (float f : pp) sb.append(String.format("\t%.4f", f));
            for (float f : tp) sb.append(String.format("\t%.4f", f));
            for (float f : pd) sb.append(String.format("\t%.4f", f));
            for (float f : td) sb.append(String.format("\t%.4f", f));
            for (float f : mpp) sb.append(String.format("\t%.4f", f));
            for (float f : mp) sb.append(String.format("\t%.4f", f));
            for (float f : mpd) sb.append(String.format("\t%.4f", f));
            for (float f : md) sb.append(String.format("\t%.4f", f));
            sb.append(String.format("\t%.3f", totalCost));
            // Exactly 16 cost columns follow the total, matching the 16 cost names in the header.
            for (int si2 = 0; si2 < 16; si2++) sb.append(String.format("\t%.3f", costs[si2]));
            recordLines.add(sb.toString());
            // Save when done
            if (recordFramesLeft <= 0) {
                // Recording stops on the frame that writes row 600, and the file is written
                // synchronously inside execute.
                recording = false;
                String ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
                File outDir = new File("data");
                // Falls back to the working directory when no data folder exists. The
                // second-resolution timestamp names each file.
                if (!outDir.exists()) outDir = new File(".");
                File outFile = new File(outDir, "mm3_trace_" + ts + ".tsv");
                lastRecordPath = outFile.getAbsolutePath();
                try (PrintWriter pw = new PrintWriter(new FileWriter(outFile))) {
                    for (String line : recordLines) pw.println(line);
                    // The logged count subtracts the header line, so a full trace reports 600
                    // frames.
                    System.out.printf("[TrajRender] Trace saved: %s (%d frames)%n",
                        lastRecordPath, recordLines.size() - 1);
                } catch (Exception e) {
                    System.err.println("[TrajRender] Failed to save trace: " + e.getMessage());
                    lastRecordPath = "ERROR: " + e.getMessage();
                }
                // Dropping the list frees the rows; the next request allocates a new one.
                recordLines = null;
            }
        }

        if (!enable) return;

        Object simPosObj = inSimPos;
        // Drawing needs a world position and a rotation quaternion. Without them execute returns
        // here, after any recording for this frame.
        if (!(simPosObj instanceof float[] cp) || cp.length < 3) return;
        Object simRotObj = inSimRot;
        if (!(simRotObj instanceof float[] cr) || cr.length < 4) return;

        float[] vel = (inSimVel instanceof float[] vp && vp.length >= 3) ? vp : new float[3];
        float[] des = (inDesVel instanceof float[] dp && dp.length >= 3) ? dp : new float[3];
        float[] pos = (inTrajPos instanceof float[] pp && pp.length >= 6) ? pp : new float[6];
        float[] dir = (inTrajDir instanceof float[] dr && dr.length >= 6) ? dr : new float[6];

        // The draw list is shared through the frame context under "trajectoryDraw". If none exists
        // yet, this node creates it and stores it so later lookups of that key get the same list.
        DebugDrawList dl = (DebugDrawList) ctx.get("trajectoryDraw");
        if (dl == null) {
            dl = new DebugDrawList();
            ctx.put("trajectoryDraw", dl);
        }

        // Extract Y-rotation from quaternion (characters rotate Y only)
        float ry = 2.0f * (float) Math.atan2(cr[1], cr[3]);
        // Example: ry = 90 degrees gives cosY = 0 and sinY = 1, so the facing arrow below points
        // along world +X.
        float cosY = (float) Math.cos(ry);
        float sinY = (float) Math.sin(ry);

        // Character position — project to ground plane
        float cx = cp[0], cz = cp[2];
        // Every layer is drawn flat at this height, and the Y of all inputs is ignored.
        float groundY = 0.05f; // slightly above ground

        // --- Layer 1: World XZ position (white cross) ---
        if (showPosition) {
            // The cross arms reach 0.3 units either side of the character along world X and Z.
            float posSize = 0.3f;
            dl.addLine(cx - posSize, groundY, cz, cx + posSize, groundY, cz,
                       1.0f, 1.0f, 1.0f, 1.0f, xray);
            dl.addLine(cx, groundY, cz - posSize, cx, groundY, cz + posSize,
                       1.0f, 1.0f, 1.0f, 1.0f, xray);
            // Center dot
            dl.addPoint(cx, groundY, cz, 1.0f, 1.0f, 1.0f, 1.0f, 8f, xray);
        }

        // --- Layer 2: Facing arrow (white) ---
        if (showFacing) {
            // Forward in local space is +Z, rotated by ry
            float fwdX = sinY;
            float fwdZ = cosY;
            float arrowLen = 1.0f;
            // The arrow tip is one unit from the character along (sinY, cosY). With ry = 0 it lies
            // at (cx, cz + 1).
            float fx = cx + fwdX * arrowLen;
            float fz = cz + fwdZ * arrowLen;
            dl.addLine(cx, groundY, cz, fx, groundY, fz,
                       1.0f, 1.0f, 1.0f, 0.8f, xray);
            // Arrowhead
            drawArrowHead(dl, cx, cz, fx, fz, groundY, 1.0f, 1.0f, 1.0f, 0.8f, 0.15f);
        }

        // --- Layer 3: Desired velocity (gray, short line) ---
        if (showDesiredVel) {
            // This is the squared length, so any desired velocity shorter than 0.01 units is
            // skipped. The vector is drawn in world axes without rotation by ry.
            float dLen = des[0] * des[0] + des[2] * des[2];
            if (dLen > 0.0001f) {
                dl.addLine(cx, groundY, cz, cx + des[0], groundY, cz + des[2],
                           0.7f, 0.7f, 0.7f, 0.5f, xray);
            }
        }

        // --- Layer 4: Predicted future (orange line) ---
        if (showTrajectory) {
            // The polyline starts at the character, so its first segment runs from the character
            // to the T+0.17s sample.
            float prevX = cx, prevZ = cz;

            for (int i = 0; i < 3; i++) {
                // Local XZ → world XZ: rotate by ry then translate
                float lx = pos[i * 2], lz = pos[i * 2 + 1];
                // Rotates local (lx, lz) by ry and adds the character position. With ry = 90
                // degrees, local (0, 1) maps to (cx + 1, cz) and local (1, 0) maps to (cx, cz -
                // 1), consistent with the facing arrow.
                float wx = cx + lx * cosY + lz * sinY;
                float wz = cz - lx * sinY + lz * cosY;

                dl.addLine(prevX, groundY, prevZ, wx, groundY, wz,
                           TR, TG, TB, 1.0f, xray);
                dl.addPoint(wx, groundY, wz, TR, TG, TB, 1.0f, 10f, xray);

                // Direction indicator
                float ldx = dir[i * 2], ldz = dir[i * 2 + 1];
                // Directions use the same rotation without translation, so each arrow starts at
                // its sample point and is 0.6 units long when the direction has unit length.
                float dwx = ldx * cosY + ldz * sinY;
                float dwz = -ldx * sinY + ldz * cosY;
                float dLen = 0.6f;
                float dx2 = wx + dwx * dLen, dz2 = wz + dwz * dLen;
                dl.addLine(wx, groundY, wz, dx2, groundY, dz2,
                           TR, TG, TB, 1.0f, xray);
                drawArrowHead(dl, wx, wz, dx2, dz2, groundY, TR, TG, TB, 1.0f, 0.12f);

                prevX = wx;
                prevZ = wz;
            }
        }

        // --- Layer 5: Predicted past (green line) ---
        if (showPastTrajectory) {
            Object pp = inPastTrajPos;
            Object pd = inPastTrajDir;
            // The past layer is skipped when positions are missing. Direction arrows are optional
            // and drawn only when the direction array is present too.
            float[] pastPos = (pp instanceof float[] ppp && ppp.length >= 4) ? ppp : null;
            float[] pastDir = (pd instanceof float[] pdd && pdd.length >= 4) ? pdd : null;
            if (pastPos != null) {
                // The line runs from the character to the T-0.67s sample and then to T-0.33s,
                // following the order of the flat input.
                float prevPX = cx, prevPZ = cz;
                for (int i = 0; i < 2; i++) {
                    float lx = pastPos[i * 2], lz = pastPos[i * 2 + 1];
                    float wx = cx + lx * cosY + lz * sinY;
                    float wz = cz - lx * sinY + lz * cosY;
                    dl.addLine(prevPX, groundY, prevPZ, wx, groundY, wz,
                               PR, PG, PB, 0.8f, xray);
                    dl.addPoint(wx, groundY, wz, PR, PG, PB, 1.0f, 8f, xray);
                    if (pastDir != null) {
                        float ldx = pastDir[i * 2], ldz = pastDir[i * 2 + 1];
                        float dwx = ldx * cosY + ldz * sinY;
                        float dwz = -ldx * sinY + ldz * cosY;
                        float dLen = 0.5f;
                        float ax = wx + dwx * dLen, az = wz + dwz * dLen;
                        dl.addLine(wx, groundY, wz, ax, groundY, az,
                                   PR, PG, PB, 0.8f, xray);
                        drawArrowHead(dl, wx, wz, ax, az, groundY, PR, PG, PB, 0.8f, 0.10f);
                    }
                    prevPX = wx;
                    prevPZ = wz;
                }
            }
        }

        // --- Layer 6: Recorded matched frame (blue + purple) ---
        if (showMatched) {
            // Blue: recorded future positions
            Object mp = inMatchedTrajPos;
            Object md2 = inMatchedTrajDir;
            float[] matchedPos = (mp instanceof float[] mpp && mpp.length >= 6) ? mpp : null;
            float[] matchedDir = (md2 instanceof float[] mdd && mdd.length >= 6) ? mdd : null;
            // Unlike the predicted past layer, a matched layer needs both its position and
            // direction arrays before anything is drawn.
            if (matchedPos != null && matchedDir != null) {
                float mprevX = cx, mprevZ = cz;
                for (int i = 0; i < 3; i++) {
                    float lx = matchedPos[i * 2], lz = matchedPos[i * 2 + 1];
                    // Matched samples are placed relative to the current character position and
                    // rotation, not to the matched frame's pose, so they overlay the prediction
                    // directly.
                    float wx = cx + lx * cosY + lz * sinY;
                    float wz = cz - lx * sinY + lz * cosY;
                    dl.addLine(mprevX, groundY, mprevZ, wx, groundY, wz,
                               MR, MG, MB, 0.7f, xray);
                    dl.addPoint(wx, groundY, wz, MR, MG, MB, 1.0f, 8f, xray);
                    float ldx = matchedDir[i * 2], ldz = matchedDir[i * 2 + 1];
                    float dwx = ldx * cosY + ldz * sinY;
                    float dwz = -ldx * sinY + ldz * cosY;
                    float dLen = 0.5f;
                    float ax = wx + dwx * dLen, az = wz + dwz * dLen;
                    dl.addLine(wx, groundY, wz, ax, groundY, az,
                               MR, MG, MB, 0.7f, xray);
                    drawArrowHead(dl, wx, wz, ax, az, groundY, MR, MG, MB, 0.7f, 0.10f);
                    mprevX = wx; mprevZ = wz;
                }
            }
            // Purple: recorded past positions
            Object mpp2 = inMatchedPastTrajPos;
            Object mpd = inMatchedPastTrajDir;
            float[] matchedPastPos = (mpp2 instanceof float[] ppp && ppp.length >= 4) ? ppp : null;
            float[] matchedPastDir = (mpd instanceof float[] pdd && pdd.length >= 4) ? pdd : null;
            // Same two-sample layout as the predicted past, but drawn only when both matched past
            // arrays are present.
            if (matchedPastPos != null && matchedPastDir != null) {
                float mpPrevX = cx, mpPrevZ = cz;
                for (int i = 0; i < 2; i++) {
                    float lx = matchedPastPos[i * 2], lz = matchedPastPos[i * 2 + 1];
                    float wx = cx + lx * cosY + lz * sinY;
                    float wz = cz - lx * sinY + lz * cosY;
                    dl.addLine(mpPrevX, groundY, mpPrevZ, wx, groundY, wz,
                               MPR, MPG, MPB, 0.7f, xray);
                    dl.addPoint(wx, groundY, wz, MPR, MPG, MPB, 1.0f, 8f, xray);
                    float ldx = matchedPastDir[i * 2], ldz = matchedPastDir[i * 2 + 1];
                    float dwx = ldx * cosY + ldz * sinY;
                    float dwz = -ldx * sinY + ldz * cosY;
                    float dLen = 0.5f;
                    float ax = wx + dwx * dLen, az = wz + dwz * dLen;
                    dl.addLine(wx, groundY, wz, ax, groundY, az,
                               MPR, MPG, MPB, 0.7f, xray);
                    drawArrowHead(dl, wx, wz, ax, az, groundY, MPR, MPG, MPB, 0.7f, 0.10f);
                    mpPrevX = wx; mpPrevZ = wz;
                }
            }
        }

        // --- Layer 7: Current velocity (gray, line only) ---
        if (showVelocity) {
            float velScale = 0.5f;
            // Velocity is used in world axes without rotation by ry, and it is drawn at half
            // length. For example, 2 m/s along +X draws a line of length 1.
            float vx = vel[0] * velScale;
            float vz = vel[2] * velScale;
            dl.addLine(cx, groundY, cz, cx + vx, groundY, cz + vz,
                       0.5f, 0.5f, 0.5f, 0.4f, xray);
        }
    }

    /** Find this node in the live graph (editor uses snapshot copies). */
    private TrajectoryRenderNode getLiveNode(LiveGraphManager mgr) {
        // Looks the node up by its own id in the running graph. It returns null when no live graph
        // exists or that id holds another node type.
        Graph live = mgr.getLiveGraph();
        if (live == null) return null;
        Node n = live.getNode(getId());
        return (n instanceof TrajectoryRenderNode) ? (TrajectoryRenderNode) n : null;
    }

    @Override
    public void renderInspector(LiveGraphManager mgr) {
        // --- Display toggles ---
        if (section("Display", true)) {
            // A checkbox returns true on the click frame, and the field is then flipped here.
            // Every toggle marks the manager dirty so the change reaches the running graph.
            if (ImGui.checkbox("Enable", enable)) { enable = !enable; mgr.markDirty(); }
            if (ImGui.checkbox("X-Ray", xray)) { xray = !xray; mgr.markDirty(); }
            ImGui.separator();

            if (ImGui.checkbox("Position Cross", showPosition)) { showPosition = !showPosition; mgr.markDirty(); }
            if (ImGui.checkbox("Facing Arrow", showFacing)) { showFacing = !showFacing; mgr.markDirty(); }
            if (ImGui.checkbox("Desired Velocity", showDesiredVel)) { showDesiredVel = !showDesiredVel; mgr.markDirty(); }
            if (ImGui.checkbox("Trajectory Path", showTrajectory)) { showTrajectory = !showTrajectory; mgr.markDirty(); }
            if (ImGui.checkbox("Past Trajectory", showPastTrajectory)) { showPastTrajectory = !showPastTrajectory; mgr.markDirty(); }
            if (ImGui.checkbox("Matched Trajectory", showMatched)) { showMatched = !showMatched; mgr.markDirty(); }
            if (ImGui.checkbox("Current Velocity", showVelocity)) { showVelocity = !showVelocity; mgr.markDirty(); }
        }

        // --- Match status ---
        if (section("Match Status", true)) {
            // Look up the live node for current match info + direction label
            TrajectoryRenderNode live = getLiveNode(mgr);
            // Match info and the direction label come from the live node, because execute only
            // updates that instance.
            Object mi = (live != null) ? live.inMatchInfo : null;
            if (mi instanceof String) {
                ImGui.textWrapped((String) mi);
            } else {
                ImGui.textDisabled("No match data");
            }
            // Show direction label from pre-computed JSON
            if (live != null) {
                String dl = live.lastDirLabel;
                float lr, lg, lb;
                // Colours FWD, BWD, LEFT and RIGHT; any other label, including "MISS", is shown in
                // gray.
                switch (dl) {
                    case "FWD":   lr = 0.2f; lg = 1.0f; lb = 0.2f; break;
                    case "BWD":   lr = 1.0f; lg = 0.3f; lb = 0.3f; break;
                    case "LEFT":  lr = 0.3f; lg = 0.7f; lb = 1.0f; break;
                    case "RIGHT": lr = 1.0f; lg = 0.7f; lb = 0.2f; break;
                    default:      lr = 0.5f; lg = 0.5f; lb = 0.5f; break;
                }
                ImGui.textColored(lr, lg, lb, 1.0f, "Direction: " + dl);
                // The count reads 0 when the file was missing or parsing threw.
                ImGui.textColored(0.5f, 0.5f, 0.5f, 1.0f,
                    String.format("(%d labels loaded)", live.labelsCount));
            }
        }

        // --- Trace recording (10s at 60fps) ---
        if (section("Trace Record", true)) {
            // Recording state is read from and written to the live node, because its execute runs
            // the countdown.
            TrajectoryRenderNode liveRec = getLiveNode(mgr);
            if (liveRec != null) {
                if (liveRec.recording) {
                    int left = liveRec.recordFramesLeft;
                    float sec = left / (float) RECORD_FPS;
                    // The fraction done is 1 - sec / 10. For example, 300 frames left gives 5 s
                    // and a half-full bar.
                    ImGui.progressBar(1f - sec / RECORD_SECONDS, 200, 16,
                        String.format("Recording... %.1fs left", sec));
                } else {
                    if (ImGui.button("Record 10s Trace")) {
                        // Only sets the request; the live node's next execute creates the row list
                        // and starts counting.
                        liveRec.recordRequested = true;
                    }
                }
                if (liveRec.lastRecordPath != null) {
                    ImGui.textColored(0.4f, 1.0f, 0.4f, 1.0f, liveRec.lastRecordPath);
                }
            } else {
                ImGui.textDisabled("Live node not available");
            }
        }

        // --- Legend ---
        if (section("Legend", true)) {
            // Each swatch matches the draw colour of its layer; gray covers both velocity lines.
            colorLabel(1f, 1f, 1f, "White — position cross + facing arrow");
            colorLabel(1f, 0.5f, 0f, "Orange — predicted future trajectory (T+0.17/0.33/0.67s)");
            colorLabel(0.2f, 0.8f, 0.2f, "Green — predicted past trajectory (T-0.67/0.33s)");
            colorLabel(0.3f, 0.7f, 1f, "Blue — matched future trajectory (from database)");
            colorLabel(0.7f, 0.3f, 0.9f, "Purple — matched past trajectory (from database)");
            colorLabel(0.7f, 0.7f, 0.7f, "Gray — desired velocity (WASD input) + current velocity");
        }
    }

    private static void colorLabel(float r, float g, float b, String text) {
        // In ImGui the text after "##" is a hidden ID, so the swatch has no visible label yet gets
        // a unique ID from its legend text.
        ImGui.colorButton("##" + text, new float[]{r, g, b, 1f}, 0, 12, 12);
        ImGui.sameLine();
        ImGui.textWrapped(text);
    }

    /** Draw a small arrowhead at the tip of a line. */
    private void drawArrowHead(DebugDrawList dl, float fromX, float fromZ,
                                float toX, float toZ, float y,
                                float r, float g, float b, float a, float size) {
        // The arrowhead is two lines from the tip back to points half of size either side of a
        // base that sits size behind the tip. For example, from (0, 0) to (1, 0) with size 0.1
        // gives lines to (0.9, 0.05) and (0.9, -0.05).
        float dx = toX - fromX, dz = toZ - fromZ;
        float len = (float) Math.sqrt(dx * dx + dz * dz);
        // A zero-length shaft has no direction to normalise, so no head is drawn.
        if (len < 1e-6f) return;
        dx /= len; dz /= len;
        // Perpendicular
        float px = -dz, pz = dx;
        float bx = toX - dx * size, bz = toZ - dz * size;
        dl.addLine(toX, y, toZ, bx + px * size * 0.5f, y, bz + pz * size * 0.5f,
                   r, g, b, a, xray);
        dl.addLine(toX, y, toZ, bx - px * size * 0.5f, y, bz - pz * size * 0.5f,
                   r, g, b, a, xray);
    }
}
