/*
 * Shared constant table of display strings, read by index.
 */
package unnamed;

public interface Labels {

    /**
     * 27 entries: index 0 is empty, entry 26 equals entry 1, and entry 18 is entry 16 with a
     * trailing space.
     */
    String[] labels = new String[]{"", "\u6dfa\u9727\u5a1c", "\u6c34\u7121\u6625\u83dc", "\u7fa4\u96f2\u971e",
            "\u7fa4\u96f2\u642d\u6a94", "\u98db\u5cf6\u6893", "\u98db\u5cf6\u642d\u6a94", "\u767d\u96ea\u5343\u6b72",
            "\u767d\u96ea\u642d\u6a94", "\u79cb\u6708\u6953", "\u79cb\u6708\u642d\u6a94", "\u795e\u5cf6\u862d",
            "\u795e\u5cf6\u642d\u6a94", "\u611b\u9e97\u5a1c\u00b7\u5967\u8ce2", "\u963f\u9e97\u5a1c\u00b7\u5967\u8ce2",
            "\uff1f\uff1f\uff1f", "\u5047\u9762\u5c11\u5973B", "\u5047\u9762\u7f8e\u5973", "\u5047\u9762\u5c11\u5973B ",
            "\u5927\u5206\u968a\u9577", "\u5927\u5206\u968a\u54e1", "\u9e7f\u5152\u5cf6\u968a\u9577",
            "\u9e7f\u5152\u5cf6\u968a\u54e1", "\u9ad8\u77e5\u968a\u9577", "\u9ad8\u77e5\u968a\u54e1",
            "\uff1f\uff1f\uff1f", "\u6dfa\u9727\u5a1c"};
}
