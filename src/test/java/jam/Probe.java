package jam;

/**
 * Test MBean: a writable number refusing negatives, a writable string, a getter that throws and
 * two operations, one of which throws.
 */
public class Probe implements ProbeMBean {

    public int count;
    public String label = "";

    public Probe() {
    }

    public Probe(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        if (count < 0) {
            throw new IllegalArgumentException("negative count");
        }
        this.count = count;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getBroken() {
        throw new IllegalStateException("broken getter");
    }

    public int add(int a, int b) {
        return a + b;
    }

    public void fail() {
        throw new UnsupportedOperationException("refused by probe");
    }
}
