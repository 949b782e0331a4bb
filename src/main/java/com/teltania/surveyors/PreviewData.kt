/*
 * Supplies a fixed sample dashboard state, parsed from an embedded JSON literal into a JSONObject
 * with user, profile, summary, assignments, balances, earnings and interviews sections.
 */
package com.teltania.surveyors

import org.json.JSONException
import org.json.JSONObject

/** Built-in sample state for previewing the dashboard. */
object PreviewData {
    /**
     * Each call parses the text again and returns a new object, so a caller's changes never reach
     * later calls. The summary agrees with the assignments: assigned 50 is 30 plus 20, completed
     * 18 is 12 plus 6, and remaining 32 is 50 minus 18. Keep these figures in step when editing.
     * Rates and earning amounts are strings such as "250.00", while balance figures are plain
     * numbers.
     */
    @Throws(JSONException::class)
    fun state(): JSONObject = JSONObject(
        """
      {"user":{"id":"00000000-0000-0000-0000-000000000001","name":"Ada Muthoni","email":"ada@example.test","phone":"+254 700 000 000","status":"active","email_verified":true},
      "profile":{"surveyor_code":"PREVIEW","country":"Kenya","county_state":"Nairobi","city":"Nairobi","approval_status":"approved","has_profile_photo":true,"has_identity_photo":true,"completion":{"percentage":100,"checks":[]}},
      "summary":{"assigned":50,"completed":18,"remaining":32,"pending_review":3},
      "assignments":[
        {"id":"sample-one","title":"Community voices","brief":"Interview residents about services and priorities in their community. Read the questionnaire introduction and obtain consent before starting.","status":"in_progress","assigned":30,"completed":12,"due_date":"2026-10-20","currency":"KES","rate":"250.00","payment_basis":"per_interview","can_start":true,"has_active_attempt":false},
        {"id":"sample-two","title":"Retail experience","brief":"Understand everyday shopping experiences through face-to-face interviews.","status":"assigned","assigned":20,"completed":6,"due_date":"2026-10-25","currency":"KES","rate":"300.00","payment_basis":"per_interview","can_start":true,"has_active_attempt":true}],
      "balances":[{"currency":"KES","approved":3750,"processed":2000}],
      "earnings":[{"title":"Community voices","amount":"250.00","currency":"KES","status":"approved_payable","date":"2026-10-05"},{"title":"Retail experience","amount":"300.00","currency":"KES","status":"batched","date":"2026-10-04"}],
      "interviews":[{"outcome":"completed","review_status":"accepted","date":"2026-10-05"},{"outcome":"completed","review_status":"pending_review","date":"2026-10-05"}]}
    """
    )
}
