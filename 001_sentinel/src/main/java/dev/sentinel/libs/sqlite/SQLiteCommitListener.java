/*
 * Callback contract with two no-argument hooks, one for commit and one for rollback.
 */
package dev.sentinel.libs.sqlite;

public interface SQLiteCommitListener {

    public abstract void onCommit();

    public abstract void onRollback();

}
