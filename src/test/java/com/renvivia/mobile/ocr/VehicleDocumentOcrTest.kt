/*
 * Pins down how extractVehicleDocumentData turns OCR text into a licence plate, a VIN and a
 * document type. A labelled plate wins over an unlabelled one, and spaces and dashes are dropped
 * from it. The VIN is looked for after the label that fits the detected type. Text without a match
 * gives null, and text without a type keyword gives Auto.
 */
package com.renvivia.mobile.ocr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VehicleDocumentOcrTest {
    @Test
    fun labelledPlateWinsOverAnUnlabelledOne() {
        // "Otro 9999 ZZZ" comes first and looks like a plate, so this case shows that the label
        // decides, not the position. The dash in 1234-BCD is dropped.
        val data = extractVehicleDocumentData("Otro 9999 ZZZ\nMatrícula: 1234-BCD")
        assertEquals("1234BCD", data.licensePlate)
    }

    @Test
    fun labelledLegacyPlateLosesItsSpaces() {
        assertEquals("M1234AB", extractVehicleDocumentData("PLACA M 1234 AB").licensePlate)
    }

    @Test
    fun plateSplitBySpacesIsRejoinedByTheLastFallback() {
        assertEquals("1234BCD", extractVehicleDocumentData("12 34 BCD").licensePlate)
        // The split plate also has to be found between other words, not only when it is the whole
        // text.
        assertEquals("1234BCD", extractVehicleDocumentData("Coche 12 34 BCD Seat").licensePlate)
    }

    @Test
    fun unlabelledVinAmongOtherWordsIsFound() {
        assertEquals("WVWZZZ1JZXW000001", extractVehicleDocumentData("Ref WVWZZZ1JZXW000001 Seat").vin)
    }

    @Test
    fun noPlateAndNoVinGiveNull() {
        val data = extractVehicleDocumentData("Sin datos utiles")
        assertNull(data.licensePlate)
        assertNull(data.vin)
        assertEquals(VehicleDocumentType.Auto, data.documentType)
    }

    @Test
    fun documentTypeIsDetectedTechnicalSheetFirst() {
        assertEquals(
            VehicleDocumentType.RegistrationCertificate,
            extractVehicleDocumentData("Dirección General de Tráfico - Permiso de circulación").documentType,
        )
        // Both keywords are present, and the technical sheet is checked first, so it wins.
        assertEquals(
            VehicleDocumentType.TechnicalSheet,
            extractVehicleDocumentData("FICHA TECNICA y PERMISO DE CIRCULACION").documentType,
        )
    }

    @Test
    fun vinOfARegistrationCertificateFollowsTheELabel() {
        // The value after the E label is split by a space and is joined back together. The text
        // from D.1 on is not part of the VIN.
        val data = extractVehicleDocumentData("PERMISO DE CIRCULACION\nE VF1AB000 123456789 D.1 RENAULT")
        assertEquals("VF1AB000123456789", data.vin)
    }

    @Test
    fun vinOfATechnicalSheetFollowsBastidorAndSkipsIOQ() {
        val data = extractVehicleDocumentData("FICHA TECNICA\nNumero de bastidor: WVWZZZ1JZXW000001")
        assertEquals("WVWZZZ1JZXW000001", data.vin)
        // The last character is an I, which a VIN may not contain, so a VIN is only taken when it
        // has all 17 valid characters.
        assertNull(extractVehicleDocumentData("FICHA TECNICA BASTIDOR WVWZZZ1JZXW00000I").vin)
    }
}
