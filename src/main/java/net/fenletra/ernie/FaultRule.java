package net.fenletra.ernie;

public abstract class FaultRule {
    public int check_id;
    public int account_id;
    public String target;
    public int priority;
    public int ordering;
    public int absence;

    public int getOrdering() { return ordering; }
    public int getAccount() { return account_id; }
    public int getCheck() { return check_id; }
    public String getTarget() { return target; }

    /**
     * Return the priority of the configured rule, but use this opportunity
     * to not return any priority while the system is still being bootstrapped.
     * @return the rule priority, or FAULT_UNCONFIGURED while preloading
     */
    public int getPriority() {
        // Until every preload thread reports done, all rules answer FAULT_UNCONFIGURED whatever
        // their configured priority.
        return FaultRules.isPreloadFinished() ? priority : FaultRules.FAULT_UNCONFIGURED.intValue();
    }
}
