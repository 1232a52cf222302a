/*
 * J5: a spooled PDF goes, every page, to the print service named like the printer, on one page
 * format built from the printer's millimetre settings; an unknown printer prints nothing.
 */
package printagent

import java.awt.print.PageFormat

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension

import printagent.domain.Print
import printagent.domain.Printer
import printagent.services.PdfService

@ExtendWith(OutputCaptureExtension)
class PdfServiceTest extends AgentTestBase {
	@Autowired PdfService pdfService

	String printPostscript(Printer printer) {
		ByteArrayOutputStream out = new ByteArrayOutputStream()
		printers << postscriptPrinter(out)
		pdfService.print(new Print(filename: 'label.pdf'), printer)
		printers.clear()
		out.toString()
	}

	@Test
	void printsAllPagesOnThePrintersPageFormat() {
		new File(spool, 'label.pdf').bytes = pdf(2)
		// A landscape page is turned a quarter: its matrix starts [0.0 -s s 0.0
		def quarterTurn = /\[0\.0 -[\d.]+ [\d.]+ 0\.0 /

		String landscape = printPostscript(new Printer(name: 'Postscript output', width: 127, height: 254,
				orientation: PageFormat.LANDSCAPE))
		assert landscape.count('%%Page: ') == 2
		assert landscape.contains('/PageSize [360.0 720.0]')
		assert landscape.findAll(quarterTurn).size() == 2

		String unset = printPostscript(new Printer(name: 'Postscript output'))
		assert unset.contains('/PageSize [595.27')
		assert !unset.find(quarterTurn)
	}

	@Test
	void unknownPrinterPrintsNothing(CapturedOutput output) {
		new File(spool, 'label.pdf').bytes = pdf(1)
		assert printPostscript(new Printer(name: 'Nowhere')) == ''
		assert output.out.contains("Printer 'Nowhere' doesn't exist.")
	}
}
