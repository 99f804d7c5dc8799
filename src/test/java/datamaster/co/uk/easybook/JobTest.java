package datamaster.co.uk.easybook;

import static org.junit.Assert.*;

import org.junit.Test;

public class JobTest extends HostTest {

    @Test
    public void AcceptedJobGoesOnRouteThenPobWhereTheMeterPricesTheTripAndClearSendsCl() {
        LoggedIn();
        srnOnRoute r = Accepted(JOB);
        assertTrue(Sent("St=AJ").contains("JID=501"));
        assertEquals("12 High St", Text(r, R.id.jbPick1));
        H.Until("the job's tariff", 10, () -> H.App.GetJob().TariffMode == 2);
        Click(r, R.id.CmdBut1);
        H.Until("POB", 10, () -> H.Top() instanceof srnPOB);
        srnPOB p = (srnPOB) H.Top();
        Sent("St=POB");
        H.Fix(51.5, -0.12, 15);
        H.Fix(51.5148, -0.12, 15);          // 1.02 miles: the tariff's 1.0 mile step, 4.50
        H.Later(6);
        assertEquals("\u00A34.50", Text(p, R.id.tvMeterPrice));
        assertEquals("1.02", Text(p, R.id.tvMeterMilage));
        Click(p, R.id.CmdBut1);             // soon clear
        H.Later(6);
        Click(p, R.id.CmdBut1);             // wrap up the meter
        H.Later(2);
        Click(p, R.id.CmdBut1);             // clear
        assertTrue(Sent("St=Cl").contains("Mprice=4.50"));
        H.Until("plotting", 10, () -> H.Top() instanceof srnPlotting);
    }

    @Test
    public void RejectedOfferSendsRJAndReplots() {
        LoggedIn();
        Click(Offer(JOB), R.id.CmdOL2);
        Sent("St=RJ");
        H.Until("replot", 10, () -> H.Top() instanceof srnRePlot);
        assertEquals("Job Rejected", Text(H.Top(), R.id.txtReason));
    }

    @Test
    public void CancelledOfferClosesAndAcknowledges() {
        LoggedIn();
        Offer(JOB);
        Stub.Push("CAN=501");
        Sent("St=AK");
        H.Until("replot", 10, () -> H.Top() instanceof srnRePlot);
        assertEquals("JOB CANCELED", Text(H.Top(), R.id.txtReason));
    }
}
