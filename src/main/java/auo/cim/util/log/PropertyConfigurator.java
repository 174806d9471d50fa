/*
 * Subclass of log4j's PropertyConfigurator that adds nothing to it.
 */
package auo.cim.util.log;

public class PropertyConfigurator extends org.apache.log4j.PropertyConfigurator  {

    public PropertyConfigurator() {
    }

}
