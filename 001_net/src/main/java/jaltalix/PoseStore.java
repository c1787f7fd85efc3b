/*
 * Holds per-bone edits as three-float values keyed by bone index, plus an optional list of
 * attachment constraints. The map keeps insertion order, but toEntries exports it sorted by bone
 * index, and setEntries replaces it wholesale.
 */
package jaltalix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PoseStore {
   final Map<Integer, float[]> values = new LinkedHashMap();
   private List<Attachments.Constraint> constraints = null;

   private void clearAll() {
      this.values.clear();
      this.constraints = null;
   }

   private boolean hasValues() {
      return !this.values.isEmpty();
   }

   private int valueCount() {
      return this.values.size();
   }

   final float[] getValue(int index) {
      float[] value;
      // Returns a clone, so changing the result leaves the stored value as it was; a missing index
      // gives null.
      return (value = this.values.get(index)) != null ? value.clone() : null;
   }

   private void putValue(int index, float x, float y, float z) {
      this.values.put(index, new float[]{x, y, z});
   }

   private void removeValue(int index) {
      this.values.remove(index);
   }

   private void clearValues() {
      this.values.clear();
   }

   final List<BoneEdit> toEntries() {
      List<Integer> keys;
      (keys = new ArrayList<>(this.values.keySet())).sort(Integer::compareTo);
      List entries = new ArrayList(keys.size());
      Iterator<Integer> iterator = keys.iterator();

      while(iterator.hasNext()) {
         int key = iterator.next();
         float[] value;
         // Null values and values shorter than three floats are skipped.
         if ((value = this.values.get(key)) != null && value.length >= 3) {
            entries.add(new BoneEdit(key, value[0], value[1], value[2]));
         }
      }

      return entries;
   }

   final void setEntries(List<BoneEdit> entries) {
      // Clears first, so a null list leaves the store empty; a repeated bone index keeps the last
      // edit.
      this.values.clear();
      if (entries == null) {
         return;
      } else {
         Iterator iterator = entries.iterator();

         while(iterator.hasNext()) {
            BoneEdit edit = (BoneEdit)iterator.next();
            this.values.put(edit.boneIndex, new float[]{edit.x, edit.y, edit.z});
         }

      }
   }

   private Map<Integer, float[]> copyValues() {
      Map copy = new LinkedHashMap();
      Iterator iterator = this.values.entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry entry = (Map.Entry)iterator.next();
         copy.put((Integer)entry.getKey(), entry.getValue() != null ? ((float[])entry.getValue()).clone() : null);
      }

      return copy;
   }

   private boolean hasConstraints() {
      return this.constraints != null && !this.constraints.isEmpty();
   }

   private List<Attachments.Constraint> getConstraints() {
      return this.constraints;
   }

   private void setConstraints(List<Attachments.Constraint> constraints) {
      // List.copyOf stores an unmodifiable copy, so later changes to the caller's list are not
      // seen here.
      this.constraints = constraints != null ? List.copyOf(constraints) : null;
   }

   private void clearConstraints() {
      this.constraints = null;
   }
}
