/*
 * Turns recorded animation snapshots (RenderState objects fetched from FrameBuffer) into either a
 * readable text report or pretty-printed JSON. The JSON path runs from exportFrames or
 * exportFramesWithBone through frameJson, which fans out to layerJson, exprJson, stageJson and
 * boneJson (and from there contributionJson), and ends in writeJson, which puts the array on disk.
 * The text path is describeFrame and describeCurrentFrame, both of which read only the age-0
 * snapshot. The only shared state is the BONE_NAMES table, filled once at class load and read
 * through boneName. Variable-length sections are bounded by each snapshot's cursor fields rather
 * than by array lengths, while per-bone loops walk the fixed 56 role slots.
 */
package jaltalix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import lombok.SneakyThrows;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Static-only utility; the private constructor below keeps it from being instantiated.
 */
public final class MotionExporter {
  /**
   * Built once when the class loads; it holds exactly 56 names, one per role slot, so its length
   * matches the 56-slot loops used throughout.
   */
  private static final String[] BONE_NAMES = boneNameTable();

  private MotionExporter() {}

  /**
   * Builds a multi-line text dump of the newest snapshot: a frame header, the state machine
   * states, an optional expression block, one line per animation layer, then each bone role that
   * received contributions, followed by its per-source keyframes.
   */
  private static String describeFrame() {
    // Only age 0 is read here; when the buffer holds nothing at that age, the placeholder string
    // is returned instead of a report.
    RenderState state = FrameBuffer.getFrame(0);
    if (state==null) {
      return "[No provenance data]";
    }
    // 2048 is only the starting capacity; StringBuilder grows past it for large frames.
    StringBuilder out=new StringBuilder(2048);
    out.append("═══ Frame ").append(state.frame)
       .append("  dt=").append(String.format("%.4f",state.dt))
       .append("  t=").append(String.format("%.3f",state.time))
       .append(" ═══\n");
    out.append("States: body=").append(state.bodyState)
       .append("  upper=").append(state.upperBodyMode)
       .append("  R=").append(state.rightActionState)
       .append("  L=").append(state.leftActionState).append('\n');
    // The whole expression block, including clips and morphs, is skipped unless there is an
    // expression state or at least one clip or output morph recorded.
    if (state.exprState!=null || state.widgetCursor>0 || state.markerCursor>0) {
      out.append("Expr: state=").append(state.exprState).append(" loop=").append(state.exprLoop);
      if (state.exprVmdPath!=null) {
        String path=state.exprVmdPath;
        // Keeps only the file name, cutting at whichever separator, '/' or '\\', comes last; e.g.
        // "motions\\idle/wave.vmd" gives max(12, 6) = 12 and prints "wave.vmd". A path with no
        // separator gives -1 and is printed whole.
        int slash=Math.max(path.lastIndexOf('/'),path.lastIndexOf('\\'));
        if (slash>=0) {
          path=path.substring(slash+1);
        }
        out.append(" vmd=").append(path);
      }
      if (state.blinkActive) {
        out.append(" blink=").append(state.blinkMorphName)
           .append('@').append(String.format("%.3f",state.blinkWeight));
      }
      out.append('\n');
      // widgetCursor is the count of filled clip slots, so entries past it in the widgets array
      // are never read even if the array is larger.
      for (int i=0;i<state.widgetCursor;i++) {
        RenderState.Widget clip=state.widgets[i];
        String vmd=clip.vmdPath;
        if (vmd!=null) {
          int slash=Math.max(vmd.lastIndexOf('/'),vmd.lastIndexOf('\\'));
          if (slash>=0) {
            vmd=vmd.substring(slash+1);
          }
        }
        out.append("  ExprClip[").append(i).append("] state=")
           .append(clip.stateName).append(" mode=").append(clip.blendMode)
           .append(" w=").append(String.format("%.3f",clip.weight))
           .append(" loaded=").append(clip.loaded);
        if (vmd!=null) {
          // Frame position is shown as current/total, with the total truncated to an int, e.g.
          // 12.5 of 120.0 prints "@12.5/120".
          out.append(" vmd=").append(vmd)
             .append('@').append(String.format("%.1f",clip.currentFrame))
             .append('/').append((int)clip.totalFrames);
        }
        if (clip.holdOnFirstFrame) {
          out.append(" [HOLD0]");
        }
        out.append('\n');
      }
      for (int i=0;i<state.markerCursor;i++) {
        RenderState.Marker marker=state.markers[i];
        out.append("  ExprMorph[").append(i).append("] ")
           .append(marker.morphName!=null ? marker.morphName : "morph_"+marker.morphIndex)
           .append("=").append(String.format("%.4f",marker.weight))
           .append('\n');
      }
      // markerOverflow is printed only when positive; it is the count reported by the snapshot
      // beyond the listed markers.
      if (state.markerOverflow>0) {
        out.append("  ExprMorph[overflow]=").append(state.markerOverflow).append('\n');
      }
    }
    for (int i=0;i<state.labelCursor;i++) {
      RenderState.Label label=state.labels[i];
      out.append("  Layer[").append(i).append("] \"").append(label.layerName)
         .append("\" ").append(label.blendMode)
         .append(" state=").append(label.currentState)
         .append(" src=").append(label.currentSource)
         .append(" α=").append(String.format("%.3f",label.effectiveAlpha));
      if (label.vmdPath!=null) {
        String vmd=label.vmdPath;
        int slash=Math.max(vmd.lastIndexOf('/'),vmd.lastIndexOf('\\'));
        if (slash>=0) {
          vmd=vmd.substring(slash+1);
        }
        out.append(" vmd=").append(vmd)
           .append('@').append(String.format("%.1f",label.vmdFrame))
           .append('/').append((int)label.totalFrames);
      }
      if (label.inTransition) {
        out.append(" [TRANS]");
      }
      if (label.fadingOut) {
        out.append(" [FADE]");
      }
      out.append('\n');
    }
    // Walks all 56 role slots, so the snapshot's layers array must have at least 56 entries or
    // this throws ArrayIndexOutOfBoundsException.
    for (int i=0;i<56;i++) {
      RenderState.Layer layer=state.layers[i];
      // Roles with no contributing sources are left out entirely, keeping the report to bones that
      // something actually drove this frame.
      if (layer.keyCursor==0) {
        continue;
      }
      out.append("  Bone[").append(i).append("] ").append(boneName(i))
         .append(layer.active ? " ✓" : " ✗");
      if (layer.keyCursor>0) {
        out.append("  (").append(layer.keyCursor).append(" sources)");
      }
      out.append('\n');
      for (int k=0;k<layer.keyCursor;k++) {
        RenderState.Keyframe frame=layer.keyframes[k];
        // Each source line shows stage, source and weight, then the rotation quaternion as x,y,z,w
        // and the position as x,y,z, all to four decimals.
        out.append("    ").append(frame.stage).append(" ← ").append(frame.source)
           .append("  w=").append(String.format("%.3f",frame.weight))
           .append("  rot=(").append(formatFloat(frame.rotX)).append(',')
           .append(formatFloat(frame.rotY)).append(',')
           .append(formatFloat(frame.rotZ)).append(',').append(formatFloat(frame.rotW)).append(')')
           .append("  pos=(").append(formatFloat(frame.posX)).append(',')
           .append(formatFloat(frame.posY)).append(',')
           .append(formatFloat(frame.posZ)).append(')').append('\n');
      }
    }
    return out.toString();
  }

  /**
   * Builds the same report as describeFrame, step by step and from the same age-0 snapshot, so a
   * layout change must be made in both for their output to stay identical.
   */
  private static String describeCurrentFrame() {
    RenderState state = FrameBuffer.getFrame(0);
    if (state==null) {
      return "[No provenance data]";
    }
    StringBuilder out=new StringBuilder(2048);
    out.append("═══ Frame ").append(state.frame)
       .append("  dt=").append(String.format("%.4f",state.dt))
       .append("  t=").append(String.format("%.3f",state.time))
       .append(" ═══\n");
    out.append("States: body=").append(state.bodyState)
       .append("  upper=").append(state.upperBodyMode)
       .append("  R=").append(state.rightActionState)
       .append("  L=").append(state.leftActionState).append('\n');
    if (state.exprState!=null || state.widgetCursor>0 || state.markerCursor>0) {
      out.append("Expr: state=").append(state.exprState).append(" loop=").append(state.exprLoop);
      if (state.exprVmdPath!=null) {
        String path=state.exprVmdPath;
        int slash=Math.max(path.lastIndexOf('/'),path.lastIndexOf('\\'));
        if (slash>=0) {
          path=path.substring(slash+1);
        }
        out.append(" vmd=").append(path);
      }
      if (state.blinkActive) {
        out.append(" blink=").append(state.blinkMorphName)
           .append('@').append(String.format("%.3f",state.blinkWeight));
      }
      out.append('\n');
      for (int i=0;i<state.widgetCursor;i++) {
        RenderState.Widget clip=state.widgets[i];
        String vmd=clip.vmdPath;
        if (vmd!=null) {
          int slash=Math.max(vmd.lastIndexOf('/'),vmd.lastIndexOf('\\'));
          if (slash>=0) {
            vmd=vmd.substring(slash+1);
          }
        }
        out.append("  ExprClip[").append(i).append("] state=")
           .append(clip.stateName).append(" mode=").append(clip.blendMode)
           .append(" w=").append(String.format("%.3f",clip.weight))
           .append(" loaded=").append(clip.loaded);
        if (vmd!=null) {
          out.append(" vmd=").append(vmd)
             .append('@').append(String.format("%.1f",clip.currentFrame))
             .append('/').append((int)clip.totalFrames);
        }
        if (clip.holdOnFirstFrame) {
          out.append(" [HOLD0]");
        }
        out.append('\n');
      }
      for (int i=0;i<state.markerCursor;i++) {
        RenderState.Marker marker=state.markers[i];
        out.append("  ExprMorph[").append(i).append("] ")
           .append(marker.morphName!=null ? marker.morphName : "morph_"+marker.morphIndex)
           .append("=").append(String.format("%.4f",marker.weight))
           .append('\n');
      }
      if (state.markerOverflow>0) {
        out.append("  ExprMorph[overflow]=").append(state.markerOverflow).append('\n');
      }
    }
    for (int i=0;i<state.labelCursor;i++) {
      RenderState.Label label=state.labels[i];
      out.append("  Layer[").append(i).append("] \"").append(label.layerName)
         .append("\" ").append(label.blendMode)
         .append(" state=").append(label.currentState)
         .append(" src=").append(label.currentSource)
         .append(" α=").append(String.format("%.3f",label.effectiveAlpha));
      if (label.vmdPath!=null) {
        String vmd=label.vmdPath;
        int slash=Math.max(vmd.lastIndexOf('/'),vmd.lastIndexOf('\\'));
        if (slash>=0) {
          vmd=vmd.substring(slash+1);
        }
        out.append(" vmd=").append(vmd)
           .append('@').append(String.format("%.1f",label.vmdFrame))
           .append('/').append((int)label.totalFrames);
      }
      if (label.inTransition) {
        out.append(" [TRANS]");
      }
      if (label.fadingOut) {
        out.append(" [FADE]");
      }
      out.append('\n');
    }
    for (int i=0;i<56;i++) {
      RenderState.Layer layer=state.layers[i];
      if (layer.keyCursor==0) {
        continue;
      }
      out.append("  Bone[").append(i).append("] ").append(boneName(i))
         .append(layer.active ? " ✓" : " ✗");
      if (layer.keyCursor>0) {
        out.append("  (").append(layer.keyCursor).append(" sources)");
      }
      out.append('\n');
      for (int k=0;k<layer.keyCursor;k++) {
        RenderState.Keyframe frame=layer.keyframes[k];
        out.append("    ").append(frame.stage).append(" ← ").append(frame.source)
           .append("  w=").append(String.format("%.3f",frame.weight))
           .append("  rot=(").append(formatFloat(frame.rotX)).append(',')
           .append(formatFloat(frame.rotY)).append(',')
           .append(formatFloat(frame.rotZ)).append(',').append(formatFloat(frame.rotW)).append(')')
           .append("  pos=(").append(formatFloat(frame.posX)).append(',')
           .append(formatFloat(frame.posY)).append(',')
           .append(formatFloat(frame.posZ)).append(')').append('\n');
      }
    }
    return out.toString();
  }

  /**
   * Public entry point: collects up to count recent snapshots, converts each to the full frameJson
   * form and writes them as one JSON array to the given path.
   */
  public static void exportFrames(int count, Path out) {
    // The returned array may hold null slots; they are skipped, so the written array can be
    // shorter than count.
    RenderState[] snapshots=FrameBuffer.getLastFrames(count);
    JsonArray arr=new JsonArray();
    for (RenderState entry : snapshots) {
      if (entry!=null) {
        arr.add(frameJson(entry));
      }
    }
    writeJson(arr,out);
  }

  /**
   * Returns the full frameJson of the snapshot at the given age as a pretty-printed string, or a
   * small hand-built error object naming the age when none exists.
   */
  private static String frameJsonAtAge(int age) {
    RenderState entry=FrameBuffer.getFrame(age);
    if (entry==null) {
      // The age is an int, so concatenating it into the JSON text needs no escaping.
      return "{ \"error\": \"no frame at age " + age + "\" }";
    }
    // This Gson is built without serializeSpecialFloatingPointValues, unlike writeJson's, so a NaN
    // or infinite float left unrounded in the tree makes toJson throw IllegalArgumentException.
    Gson gson=new GsonBuilder().setPrettyPrinting().create();
    return gson.toJson(frameJson(entry));
  }

  /**
   * Writes a reduced per-frame record: header fields, expression, a short summary of each layer,
   * and optionally the full detail of a single bone role.
   */
  private static void exportFramesWithBone(int bone, int count, Path out) {
    RenderState[] snapshots=FrameBuffer.getLastFrames(count);
    JsonArray arr=new JsonArray();
    for (RenderState entry : snapshots) {
      if (entry==null) {
        continue;
      }
      JsonObject root=new JsonObject();
      root.addProperty("frameId", entry.frame);
      root.addProperty("timestamp", entry.time);
      root.addProperty("dt", entry.dt);
      root.addProperty("bodyState", entry.bodyState);
      root.add("expression", exprJson(entry));
      JsonArray layers=new JsonArray();
      for (int i=0;i<entry.labelCursor;i++) {
        RenderState.Label label=entry.labels[i];
        JsonObject layer=new JsonObject();
        layer.addProperty("layer", label.layerName);
        layer.addProperty("state", label.currentState);
        layer.addProperty("source", label.currentSource);
        // Only alpha is rounded here; the layer's other float fields are not included in this
        // reduced form.
        layer.addProperty("alpha", roundTo4(label.effectiveAlpha));
        layer.addProperty("vmd", label.vmdPath);
        layers.add(layer);
      }
      root.add("layers", layers);
      // A bone index outside 0..55 is accepted but simply omits the "bone" key from every frame,
      // rather than failing.
      if (bone>=0 && bone<56) {
        root.add("bone", boneJson(entry.layers[bone]));
      }
      arr.add(root);
    }
    writeJson(arr,out);
  }

  /**
   * Assembles the complete JSON record of one snapshot. Layers and stage outputs are bounded by
   * labelCursor and skeletonCursor, while bones walk all 56 role slots.
   */
  private static JsonObject frameJson(RenderState entry) {
    JsonObject root=new JsonObject();
    root.addProperty("frameId", entry.frame);
    root.addProperty("timestamp", entry.time);
    root.addProperty("dt", entry.dt);
    root.addProperty("bodyState", entry.bodyState);
    root.addProperty("upperBodyMode", entry.upperBodyMode);
    root.addProperty("rightActionState", entry.rightActionState);
    root.addProperty("leftActionState", entry.leftActionState);
    root.add("expression", exprJson(entry));

    JsonArray layers=new JsonArray();
    for (int i=0;i<entry.labelCursor;i++) {
      layers.add(layerJson(entry.labels[i]));
    }
    root.add("layers", layers);

    JsonArray stages=new JsonArray();
    for (int i=0;i<entry.skeletonCursor;i++) {
      stages.add(stageJson(entry.skeletons[i]));
    }
    root.add("stageOutputs", stages);

    JsonArray bones=new JsonArray();
    for (int i=0;i<56;i++) {
      RenderState.Layer layer=entry.layers[i];
      // A role is exported if it has at least one contribution or is flagged active, so an active
      // role with no sources still appears with its final transform and an empty contributions
      // list.
      if (layer.keyCursor>0 || layer.active) {
        bones.add(boneJson(layer));
      }
    }
    root.add("bones", bones);
    return root;
  }

  /**
   * Copies one layer's playback and blending state; float fields pass through roundTo4 so the
   * output stays at four decimal places.
   */
  private static JsonObject layerJson(RenderState.Label label) {
    JsonObject layer=new JsonObject();
    layer.addProperty("layerName", label.layerName);
    layer.addProperty("blendMode", label.blendMode);
    layer.addProperty("currentState", label.currentState);
    layer.addProperty("currentSource", label.currentSource);
    layer.addProperty("prevSource", label.prevSource);
    layer.addProperty("vmdPath", label.vmdPath);
    layer.addProperty("vmdFrame", roundTo4(label.vmdFrame));
    layer.addProperty("totalFrames", roundTo4(label.totalFrames));
    layer.addProperty("inTransition", label.inTransition);
    layer.addProperty("fadingOut", label.fadingOut);
    layer.addProperty("blendTimer", roundTo4(label.blendTimer));
    layer.addProperty("crossfadeTime", roundTo4(label.crossfadeTime));
    layer.addProperty("effectiveAlpha", roundTo4(label.effectiveAlpha));
    layer.addProperty("blendWeight", roundTo4(label.blendWeight));
    layer.addProperty("active", label.active);
    return layer;
  }

  /**
   * Groups the expression data: the active expression, each loaded clip up to widgetCursor, the
   * blink channel, and the resulting morph weights up to markerCursor.
   */
  private static JsonObject exprJson(RenderState entry) {
    JsonObject expr=new JsonObject();
    expr.addProperty("exprState", entry.exprState);
    expr.addProperty("exprVmdPath", entry.exprVmdPath);
    expr.addProperty("exprLoop", entry.exprLoop);

    JsonArray clips=new JsonArray();
    for (int i=0;i<entry.widgetCursor;i++) {
      RenderState.Widget clip=entry.widgets[i];
      JsonObject obj=new JsonObject();
      obj.addProperty("stateName", clip.stateName);
      obj.addProperty("vmdPath", clip.vmdPath);
      obj.addProperty("loop", clip.loop);
      obj.addProperty("priority", clip.priority);
      obj.addProperty("blendMode", clip.blendMode);
      obj.addProperty("weight", roundTo4(clip.weight));
      obj.addProperty("loaded", clip.loaded);
      obj.addProperty("currentFrame", roundTo4(clip.currentFrame));
      obj.addProperty("totalFrames", roundTo4(clip.totalFrames));
      obj.addProperty("holdOnFirstFrame", clip.holdOnFirstFrame);
      clips.add(obj);
    }
    expr.add("clips", clips);

    JsonObject blink=new JsonObject();
    blink.addProperty("active", entry.blinkActive);
    blink.addProperty("morphName", entry.blinkMorphName);
    blink.addProperty("morphIndex", entry.blinkMorphIndex);
    blink.addProperty("weight", roundTo4(entry.blinkWeight));
    expr.add("blink", blink);

    JsonArray morphs=new JsonArray();
    for (int i=0;i<entry.markerCursor;i++) {
      RenderState.Marker marker=entry.markers[i];
      JsonObject obj=new JsonObject();
      obj.addProperty("morphIndex", marker.morphIndex);
      obj.addProperty("morphName", marker.morphName);
      obj.addProperty("weight", roundTo4(marker.weight));
      morphs.add(obj);
    }
    expr.add("outputMorphs", morphs);
    // The overflow count is always written, even when zero, so consumers can rely on the key being
    // present.
    expr.addProperty("outputMorphOverflow", entry.markerOverflow);
    return expr;
  }

  /**
   * Exports one pipeline stage's output: optional native pointers, the root transform, each active
   * role's rotation and position, and the model's per-bone local and world transforms.
   */
  private static JsonObject stageJson(RenderState.Skeleton stage) {
    JsonObject root=new JsonObject();
    root.addProperty("stageName", stage.stageName);

    // native pointers are only reported when the stage is backed by a loaded model
    if (stage.pmxPtr!=0) {
      // Inside this branch bonesPtr and motionFrame are always written, while motionCtxPtr and
      // vmdPtr are added only when nonzero.
      root.addProperty("pmxPtr", hexPointer(stage.pmxPtr));
      root.addProperty("bonesPtr", hexPointer(stage.bonesPtr));
      if (stage.motionCtxPtr!=0) {
        root.addProperty("motionCtxPtr", hexPointer(stage.motionCtxPtr));
      }
      if (stage.vmdPtr!=0) {
        root.addProperty("vmdPtr", hexPointer(stage.vmdPtr));
      }
      root.addProperty("motionFrame", roundTo4(stage.motionFrame));
    }

    JsonArray rootPos=new JsonArray();
    rootPos.add(roundTo4(stage.rootPosX));
    rootPos.add(roundTo4(stage.rootPosY));
    rootPos.add(roundTo4(stage.rootPosZ));
    root.add("rootPos", rootPos);

    JsonArray rootRot=new JsonArray();
    rootRot.add(roundTo4(stage.rootRotX));
    rootRot.add(roundTo4(stage.rootRotY));
    rootRot.add(roundTo4(stage.rootRotZ));
    rootRot.add(roundTo4(stage.rootRotW));
    root.add("rootRot", rootRot);

    JsonArray bones=new JsonArray();
    for (int i=0;i<56;i++) {
      // roleActive is a per-role flag where any nonzero value counts as active; inactive roles are
      // omitted, so the emitted "active" is always true.
      if (stage.roleActive[i]==0) {
        continue;
      }
      JsonObject obj=new JsonObject();
      obj.addProperty("role", i);
      obj.addProperty("name", boneName(i));
      obj.addProperty("active", true);

      JsonArray rot=new JsonArray();
      // roleRot packs four floats per role (x, y, z, w), so role i starts at i*4; e.g. role 5
      // reads indices 20 to 23.
      int rotBase=i<<2;
      rot.add(roundTo4(stage.roleRot[rotBase]));
      rot.add(roundTo4(stage.roleRot[rotBase+1]));
      rot.add(roundTo4(stage.roleRot[rotBase+2]));
      rot.add(roundTo4(stage.roleRot[rotBase+3]));
      obj.add("rot", rot);

      JsonArray pos=new JsonArray();
      // rolePos packs three floats per role, so role 5 reads indices 15 to 17.
      int posBase=i*3;
      pos.add(roundTo4(stage.rolePos[posBase]));
      pos.add(roundTo4(stage.rolePos[posBase+1]));
      pos.add(roundTo4(stage.rolePos[posBase+2]));
      obj.add("pos", pos);

      bones.add(obj);
    }
    root.add("bones", bones);

    JsonArray pmxBones=new JsonArray();
    // jointCursor bounds the model bone list; each joint's localRot must hold at least four values
    // and localPos and worldPos at least three.
    for (int i=0;i<stage.jointCursor;i++) {
      RenderState.Joint bone=stage.joints[i];
      JsonObject obj=new JsonObject();
      obj.addProperty("boneIndex", bone.index);
      obj.addProperty("name", bone.name);

      JsonArray localRot=new JsonArray();
      localRot.add(roundTo4(bone.localRot[0]));
      localRot.add(roundTo4(bone.localRot[1]));
      localRot.add(roundTo4(bone.localRot[2]));
      localRot.add(roundTo4(bone.localRot[3]));
      obj.add("localRot", localRot);

      JsonArray localPos=new JsonArray();
      localPos.add(roundTo4(bone.localPos[0]));
      localPos.add(roundTo4(bone.localPos[1]));
      localPos.add(roundTo4(bone.localPos[2]));
      obj.add("localPos", localPos);

      JsonArray worldPos=new JsonArray();
      worldPos.add(roundTo4(bone.worldPos[0]));
      worldPos.add(roundTo4(bone.worldPos[1]));
      worldPos.add(roundTo4(bone.worldPos[2]));
      obj.add("worldPos", worldPos);

      pmxBones.add(obj);
    }
    root.add("pmxBones", pmxBones);
    return root;
  }

  /**
   * Uses unsigned conversion so addresses with the top bit set print as large hex values rather
   * than negatives; e.g. -1 becomes "0xffffffffffffffff". Digits are lowercase and unpadded.
   */
  private static String hexPointer(long address) {
    return "0x" + Long.toUnsignedString(address,16);
  }

  /**
   * Exports one role's blended result (finalRot as x,y,z,w and finalPos as x,y,z) together with
   * every source that contributed to it.
   */
  private static JsonObject boneJson(RenderState.Layer layer) {
    JsonObject entry=new JsonObject();
    // The role number comes from the layer's own index, not from its position in the array, and
    // boneName falls back to "role_N" for indices outside the table.
    entry.addProperty("role", layer.index);
    entry.addProperty("name", boneName(layer.index));
    entry.addProperty("active", layer.active);

    JsonArray rot=new JsonArray();
    rot.add(roundTo4(layer.finalRotX));
    rot.add(roundTo4(layer.finalRotY));
    rot.add(roundTo4(layer.finalRotZ));
    rot.add(roundTo4(layer.finalRotW));
    entry.add("finalRot", rot);

    JsonArray pos=new JsonArray();
    pos.add(roundTo4(layer.finalPosX));
    pos.add(roundTo4(layer.finalPosY));
    pos.add(roundTo4(layer.finalPosZ));
    entry.add("finalPos", pos);

    JsonArray list=new JsonArray();
    for (int i=0;i<layer.keyCursor;i++) {
      list.add(contributionJson(layer.keyframes[i]));
    }
    entry.add("contributions", list);
    return entry;
  }

  /**
   * Serializes one contribution: stage, source, weight and the transform it supplied, plus the
   * source model bone's local and world transforms when a source bone is known.
   */
  private static JsonObject contributionJson(RenderState.Keyframe frame) {
    JsonObject entry=new JsonObject();
    entry.addProperty("stage", frame.stage);
    entry.addProperty("source", frame.source);
    entry.addProperty("weight", roundTo4(frame.weight));

    JsonArray rot=new JsonArray();
    rot.add(roundTo4(frame.rotX));
    rot.add(roundTo4(frame.rotY));
    rot.add(roundTo4(frame.rotZ));
    rot.add(roundTo4(frame.rotW));
    entry.add("rot", rot);

    JsonArray pos=new JsonArray();
    pos.add(roundTo4(frame.posX));
    pos.add(roundTo4(frame.posY));
    pos.add(roundTo4(frame.posZ));
    entry.add("pos", pos);

    // a negative index means the contribution has no source bone
    if (frame.sourceBoneIndex>=0) {
      entry.addProperty("sourceBoneIndex", frame.sourceBoneIndex);
      entry.addProperty("sourceBoneName", frame.sourceBoneName);
      // The transform space is a fixed label written for every contribution that has a source
      // bone; it is not read from the frame.
      entry.addProperty("sourceTransformSpace", "pmx_local");

      JsonArray sourceRot=new JsonArray();
      sourceRot.add(roundTo4(frame.sourceLocalRotX));
      sourceRot.add(roundTo4(frame.sourceLocalRotY));
      sourceRot.add(roundTo4(frame.sourceLocalRotZ));
      sourceRot.add(roundTo4(frame.sourceLocalRotW));
      entry.add("sourceLocalRot", sourceRot);

      JsonArray sourcePos=new JsonArray();
      sourcePos.add(roundTo4(frame.sourceLocalPosX));
      sourcePos.add(roundTo4(frame.sourceLocalPosY));
      sourcePos.add(roundTo4(frame.sourceLocalPosZ));
      entry.add("sourceLocalPos", sourcePos);

      JsonArray sourceWorldRot=new JsonArray();
      sourceWorldRot.add(roundTo4(frame.sourceWorldRotX));
      sourceWorldRot.add(roundTo4(frame.sourceWorldRotY));
      sourceWorldRot.add(roundTo4(frame.sourceWorldRotZ));
      sourceWorldRot.add(roundTo4(frame.sourceWorldRotW));
      entry.add("sourceWorldRot", sourceWorldRot);

      JsonArray sourceWorldPos=new JsonArray();
      sourceWorldPos.add(roundTo4(frame.sourceWorldPosX));
      sourceWorldPos.add(roundTo4(frame.sourceWorldPosY));
      sourceWorldPos.add(roundTo4(frame.sourceWorldPosZ));
      entry.add("sourceWorldPos", sourceWorldPos);
    }

    return entry;
  }

  /**
   * SneakyThrows lets the IOException from directory creation or writing escape without a throws
   * clause, so callers get it unchecked.
   */
  @SneakyThrows
  private static void writeJson(JsonElement value, Path out) {
    // The path is made absolute first so a bare file name still has a parent directory; missing
    // parent directories are created, and existing ones are left as they are.
    Files.createDirectories(out.toAbsolutePath().getParent());
    // Special float values are allowed so NaN or infinite values that were not rounded get written
    // as NaN or Infinity tokens instead of making Gson throw.
    Gson gson=new GsonBuilder().setPrettyPrinting()
        .serializeSpecialFloatingPointValues().create();
    // newOutputStream with no options creates the file or truncates an existing one;
    // try-with-resources flushes and closes the writer even if serialization fails.
    try (BufferedWriter writer=new BufferedWriter(
        new OutputStreamWriter(Files.newOutputStream(out), StandardCharsets.UTF_8))) {
      gson.toJson(value,writer);
    }
  }

  /**
   * Scales by 10000, rounds to the nearest int and scales back, e.g. 1.23456 gives 12345.6, then
   * 12346, then 1.2346. Math.round maps NaN to 0 and clamps to the int range, so NaN becomes 0 and
   * infinities or values beyond about ±214748.36 become that bound.
   */
  private static float roundTo4(float value) {
    return Math.round(value*10000.0f)/10000.0f;
  }

  /**
   * String.format without a Locale uses the default format locale, which decides the decimal
   * separator in the text reports.
   */
  private static String formatFloat(float value) {
    return String.format("%.4f",value);
  }

  /**
   * Every slot 0..55 of the table is filled, so any index in range returns a real name.
   */
  private static String boneName(int index) {
    if (index>=0 && index<BONE_NAMES.length) {
      return BONE_NAMES[index];
    }
    // Out-of-range indices, including negatives, produce a synthetic name such as "role_56" or
    // "role_-1" instead of throwing.
    return "role_"+index;
  }

  /**
   * Slots 0..25 are named one by one for body, head and limb roles; the loop below fills the 30
   * finger slots 26..55.
   */
  private static String[] boneNameTable() {
    String[] names=new String[56];
    names[0]="Center";
    names[1]="Hips";
    names[2]="Spine";
    names[3]="Chest";
    names[4]="UpperChest";
    names[5]="Neck";
    names[6]="Head";
    names[7]="L_UpperArm";
    names[8]="L_LowerArm";
    names[9]="L_Hand";
    names[10]="R_UpperArm";
    names[11]="R_LowerArm";
    names[12]="R_Hand";
    names[13]="L_UpperLeg";
    names[14]="L_LowerLeg";
    names[15]="L_Foot";
    names[16]="L_Toe";
    names[17]="R_UpperLeg";
    names[18]="R_LowerLeg";
    names[19]="R_Foot";
    names[20]="R_Toe";
    names[21]="L_Shoulder";
    names[22]="R_Shoulder";
    names[23]="L_Eye";
    names[24]="R_Eye";
    names[25]="Jaw";
    // finger roles: three joints per finger, left hand from 26, right hand from 41
    String[] fingers={"Thumb","Index","Middle","Ring","Pinky"};
    String[] joints={"1","2","3"};
    for (int f=0;f<5;f++) {
      for (int j=0;j<3;j++) {
        // Each finger takes three consecutive slots, so right Index joint 2 (f=1, j=1) lands at
        // 41+3+1 = 45 as "R_Index2"; left fingers end at 26+12+2 = 40 and right fingers at 55.
        names[26+f*3+j]="L_"+fingers[f]+joints[j];
        names[41+f*3+j]="R_"+fingers[f]+joints[j];
      }
    }
    return names;
  }
}
