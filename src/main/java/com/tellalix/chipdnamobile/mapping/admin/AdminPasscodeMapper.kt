/*
 * Converts between Parameters and a RequestAdminPasscode, with both directions using the single
 * key NEW_ADMIN_PASSCODE so that the two methods round-trip.
 */
package com.tellalix.chipdnamobile.mapping.admin

import com.tellalix.chipdnamobile.Parameters
import com.tellalix.chipdnamobile.mapping.core.MappingException
import com.tellalix.chipdnamobile.mapping.core.MappingUtils
import com.tellalix.chipdnamobile.mapping.core.ParameterMapper
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestAdminPasscode

class AdminPasscodeMapper : ParameterMapper<RequestAdminPasscode> {
    @Throws(MappingException::class)
    override fun fromParameters(parameters: Parameters): RequestAdminPasscode {
        return parameters
            .run {
                // The passcode is required, and any MappingException raised by getRequiredString
                // propagates unchanged to the caller.
                RequestAdminPasscode(
                    newPasscode = MappingUtils.getRequiredString(this, "NEW_ADMIN_PASSCODE"),
                )
            }
    }

    @Throws(MappingException::class)
    override fun toParameters(target: RequestAdminPasscode): Parameters {
        return Parameters()
            .apply {
                // The passcode is written as given, under the same key that fromParameters reads
                // back.
                add("NEW_ADMIN_PASSCODE", target.newPasscode)
            }
    }
}
