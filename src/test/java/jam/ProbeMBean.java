/*
 * Probe's management interface: attributes Count and Label, read-only Broken, and operations add
 * and fail.
 */
package jam;

public interface ProbeMBean {

    public int getCount();

    public void setCount(int count);

    public String getLabel();

    public void setLabel(String label);

    public String getBroken();

    public int add(int a, int b);

    public void fail();
}
