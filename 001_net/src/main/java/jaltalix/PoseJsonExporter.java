/*
 * Writes the recorder's most recent frames to a pretty-printed UTF-8 JSON file. exportFrames pulls
 * frames from FrameRecorder.getRecentFrames, and frameToJson and attachmentToJson turn each into
 * nested objects holding bindings, bones and optional per-bone binding debug data. Every float
 * array becomes a JSON number array through vectorToJson. The top level carries schemaVersion 1,
 * frameCount and the frames array.
 */
package jaltalix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

public final class PoseJsonExporter {
   private PoseJsonExporter() {
   }

   /**
    * maxFrames is passed straight to the recorder, so zero or a negative value writes a file whose
    * frames array is empty.
    */
   public static void exportFrames(int maxFrames, Path path) {
      RecordedFrame[] frames = FrameRecorder.getRecentFrames(maxFrames);
      JsonObject root;
      (root = new JsonObject()).addProperty("schemaVersion", 1);
      root.addProperty("frameCount", frames.length);
      JsonArray frameArray = new JsonArray();
      RecordedFrame[] frameList;
      int length = (frameList = frames).length;

      for(int i = 0; i < length; ++i) {
         RecordedFrame frame;
         // Null slots are left out of the frames array.
         if ((frame = frameList[i]) != null) {
            frameArray.add(frameToJson(frame));
         }
      }

      root.add("frames", frameArray);
      writeJsonFile(root, path);
   }

   private static JsonObject frameToJson(RecordedFrame frame) {
      JsonObject json;
      (json = new JsonObject()).addProperty("frameIndex", frame.frameIndex);
      json.addProperty("frameSerial", frame.frameSerial);
      json.addProperty("physicsFrameId", frame.physicsFrameId);
      json.addProperty("timestamp", frame.timestamp);
      json.addProperty("dt", frame.dt);
      json.addProperty("baseModelPath", frame.baseModelPath);
      JsonArray attachments = new JsonArray();
      Iterator iterator = frame.attachments.iterator();

      while(iterator.hasNext()) {
         RecordedFrame.Attachment attachment = (RecordedFrame.Attachment)iterator.next();
         attachments.add(attachmentToJson(attachment));
      }

      json.add("attachments", attachments);
      return json;
   }

   private static JsonObject attachmentToJson(RecordedFrame.Attachment attachment) {
      JsonObject json;
      (json = new JsonObject()).addProperty("key", attachment.key);
      json.addProperty("equipModelPath", attachment.equipModelPath);
      json.addProperty("resourceModelPath", attachment.resourceModelPath);
      // skeletal is false for attachments from recordAttachment, whose bindings and bones lists
      // are empty and come out as empty arrays.
      json.addProperty("skeletal", attachment.skeletal);
      json.addProperty("parentBoneName", attachment.parentBoneName);
      json.add("descriptorTransform", vectorToJson(attachment.descriptorTransform));
      // modelTransform holds the 16 flattened matrix values, zeros when no matrix was given.
      json.add("modelTransform", vectorToJson(attachment.modelTransform));
      json.addProperty("rootBoneIndex", attachment.rootBoneIndex);
      json.addProperty("rootBoneName", attachment.rootBoneName);
      JsonArray bindings = new JsonArray();
      Iterator bindingIterator = attachment.bindings.iterator();

      JsonObject entry;
      while(bindingIterator.hasNext()) {
         RecordedFrame.BoneBinding binding = (RecordedFrame.BoneBinding)bindingIterator.next();
         (entry = new JsonObject()).addProperty("equipBoneName", binding.equipBoneName);
         entry.addProperty("parentBoneName", binding.parentBoneName);
         entry.add("transform", vectorToJson(binding.transform));
         bindings.add(entry);
      }

      json.add("bindings", bindings);
      JsonArray bones = new JsonArray();
      Iterator boneIterator = attachment.bones.iterator();

      while(boneIterator.hasNext()) {
         RecordedFrame.Bone bone = (RecordedFrame.Bone)boneIterator.next();
         entry = new JsonObject();
         entry.addProperty("boneIndex", bone.boneIndex);
         entry.addProperty("boneName", bone.boneName);
         entry.addProperty("parentIndex", bone.parentIndex);
         entry.add("localPosition", vectorToJson(bone.localPosition));
         entry.add("localRotation", vectorToJson(bone.localRotation));
         entry.add("localScale", vectorToJson(bone.localScale));
         entry.add("modelSpaceWorldPosition", vectorToJson(bone.modelSpaceWorldPosition));
         entry.add("finalWorldPosition", vectorToJson(bone.finalWorldPosition));
         RecordedFrame.BindingDebug debug;
         // bindingDebug is written only for bones that had bind info; other bones have no such key
         // at all rather than a null.
         if ((debug = bone.bindingDebug) != null) {
            JsonObject debugJson;
            (debugJson = new JsonObject()).addProperty("explicitBindingApplied", debug.explicitBindingApplied);
            debugJson.addProperty("bindingParentBoneName", debug.bindingParentBoneName);
            debugJson.add("sourceLocalPosition", vectorToJson(debug.sourceLocalPosition));
            debugJson.add("parentRelativeRestOffset", vectorToJson(debug.parentRelativeRestOffset));
            debugJson.add("provisionalModelSpacePosition", vectorToJson(debug.provisionalModelSpacePosition));
            debugJson.add("provisionalModelSpaceWorldPosition", vectorToJson(debug.provisionalModelSpaceWorldPosition));
            debugJson.add("bindingJsonPmxWorldPosition", vectorToJson(debug.bindingJsonPmxWorldPosition));
            debugJson.add("bindingModelSpaceOffset", vectorToJson(debug.bindingModelSpaceOffset));
            debugJson.add("boundParentWorldPosition", vectorToJson(debug.boundParentWorldPosition));
            debugJson.add("solvedModelSpaceWorldPosition", vectorToJson(debug.solvedModelSpaceWorldPosition));
            debugJson.add("solvedParentLocalPosition", vectorToJson(debug.solvedParentLocalPosition));
            debugJson.add("resolvedLocalPosition", vectorToJson(debug.resolvedLocalPosition));
            debugJson.add("localMatrixPosition", vectorToJson(debug.localMatrixPosition));
            entry.add("bindingDebug", debugJson);
         }

         bones.add(entry);
      }

      json.add("bones", bones);
      return json;
   }

   /**
    * A null array becomes an empty JSON array rather than JSON null, so readers always find an
    * array.
    */
   private static JsonArray vectorToJson(float[] values) {
      JsonArray array = new JsonArray();
      if (values == null) {
         return array;
      }

      for (float value : values) {
         array.add(value);
      }

      return array;
   }

   private static void writeJsonFile(JsonObject json, Path path) {
      try {
         // Creates missing parent directories first; any failure there or in the write is rethrown
         // unchecked, so exportFrames declares no exception but can still throw IOException.
         Files.createDirectories(path.toAbsolutePath().getParent());
         Gson gson = (new GsonBuilder()).setPrettyPrinting().create();
         Files.writeString(path, gson.toJson(json), StandardCharsets.UTF_8);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked exceptions without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // T is erased, so the cast is not checked at run time and the original throwable propagates
      // unchanged; the RuntimeException return type only lets callers write throw sneakyThrow(...)
      // so the compiler sees that branch end.
      throw (T) thrown;
   }
}
