/*
 * Groups a list of rate-chart entries with a list of areas; both lists are stored and returned by
 * reference and are null until set.
 */
package in.net.telneren.domain;

import java.util.List;

public class UserRateChartDomain {
    private List<RateChartDomain> rates;
    private List<AreaDomain> areas;

    public List<AreaDomain> getAreas() {
        return areas;
    }

    public void setAreas(List<AreaDomain> areas) {
        this.areas = areas;
    }

    public List<RateChartDomain> getRates() {
        return rates;
    }

    public void setRates(List<RateChartDomain> rates) {
        this.rates = rates;
    }
}
