/*
 * Stand-in for the host framework's InlinedBranchProfile: an inlined profile records in its bit of
 * the node's state field that the branch was entered; the uncached profile records nothing.
 */
package com.oracle.truffle.api.profiles;

import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.nodes.Node;

public final class InlinedBranchProfile {

    private static final InlinedBranchProfile UNCACHED = new InlinedBranchProfile(null);

    private final InlineSupport.StateField state;

    private InlinedBranchProfile(InlineSupport.StateField state) {
        this.state = state;
    }

    public static InlinedBranchProfile inline(InlineSupport.InlineTarget target) {
        return new InlinedBranchProfile(target.getState(0));
    }

    public static InlinedBranchProfile getUncached() {
        return UNCACHED;
    }

    public void enter(Node node) {
        // Unlike Truffle's, entering does not invalidate compiled code first.
        if (state != null && state.get(node) == 0) {
            state.set(node, 1);
        }
    }
}
