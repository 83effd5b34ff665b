package security.report;

import com.bd.android.shared.cloudcom.BdMelnoRex;

import connect.login.PdiBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the token used to build the PDI for every threat report; a single shared instance is
 * created through init.
 */
public class ThreatReporter
{
    public String token;
    public static ThreatReporter instance;

    public ThreatReporter(String token)
    {
        this.token = token;
    }

    public static ThreatReporter getInstance()
    {
        return instance;
    }

    public static void init(String token)
    {
        // Only the first init call sets the token; later calls keep the existing instance and
        // ignore their argument.
        if (instance == null)
        {
            instance = new ThreatReporter(token);
        }

    }

    public void reportThreats(final JSONArray json)
    {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject pdi = PdiBuilder.getPdi(token);
                // Without a PDI no request is sent and the reported threats are dropped.
                if (pdi != null) {
                    BdMelnoRex comm = new BdMelnoRex();

                    JSONObject postbody = new JSONObject();
                    try {
                        postbody.put("threats", json);
                    } catch (JSONException e) {
                    }

                    comm.request("connect/seccenter", "report_malware", postbody, pdi);
                }
            }
        })).start();
    }
}
