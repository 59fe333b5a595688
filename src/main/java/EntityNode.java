/**
 * A node of a singly linked entity list. Each list has a head node holding no data; the newest
 * entity sits right after the head.
 */
public final class EntityNode {
    int[] data;
    EntityNode next;

    public EntityNode(int[] data) {
        this.data = data;
    }

    /**
     * Inserts right after the head, so a walk from the head meets the newest entity first.
     */
    static void add(int[] data, EntityNode head) {
        EntityNode node = new EntityNode(data);
        node.next = head.next;
        head.next = node;
    }

    /**
     * Unlinks the node after this one; at the list's end it does nothing.
     */
    final void removeNext() {
        if (next != null) {
            next = next.next;
        }
    }

    final void clear() {
        next = null;
    }
}
