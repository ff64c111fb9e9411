/*
 * Spring application event that reports whether this node is leader. Its source is always the
 * fixed string below.
 */
package net.sf.torvavia.recordevent.postgres.impl;

import org.springframework.context.ApplicationEvent;

public class LeaderEvent extends ApplicationEvent{
    
    private static final long serialVersionUID = -363454428300234196L;
    private boolean leader;
    public LeaderEvent(boolean leader) {
        super("recordevent.postgres");
        this.leader = leader;
    }
    
    public boolean isLeader() {
        return leader;
    }
}
