/*
 * Names three attachment kinds: none, a bone, or an equipment bone.
 */
package jaltalix;

enum AttachType {
    NONE,
    BONE,
    EQUIP_BONE
}
