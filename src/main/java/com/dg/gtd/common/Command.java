package com.dg.gtd.common;

/**
 * Generic {@link Command} interface for the command pattern.
 */
public interface Command {
    /**
     * Execute the command.
     */
    public void execute();
}
