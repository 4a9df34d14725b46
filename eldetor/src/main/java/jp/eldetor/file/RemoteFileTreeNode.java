/*
 * Tree node carrying a RemoteFile as its user object; RemoteFile creates one per entry, and
 * getFile casts it back.
 */
package jp.eldetor.file;

import javax.swing.tree.DefaultMutableTreeNode;

public class RemoteFileTreeNode extends DefaultMutableTreeNode {

    public RemoteFileTreeNode() {
    }

    public RemoteFileTreeNode(RemoteFile rf) {
        super(rf);
    }

    public RemoteFile getFile() {
        return (RemoteFile) getUserObject();
    }
}
