/*
 * DelegatingNode that also serves as a DragAndDropModifier, carrying one public NodeState field.
 */
package app.input;

import node.DelegatingNode;

import draganddrop.DragAndDropModifier;

import ui.NodeState;

public final class AppPanel extends DelegatingNode implements DragAndDropModifier {
    public NodeState value;
}
