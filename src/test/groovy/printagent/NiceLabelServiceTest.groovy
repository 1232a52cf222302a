/*
 * J6: a spooled CSV becomes the label software's data CSV in the work directory, then the trigger
 * file is touched; a second job waits while the first one prints.
 */
package printagent

import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

import printagent.domain.Print
import printagent.domain.Printer
import printagent.services.NiceLabelService

/**
 * Each test gets a fresh temporary spool directory, and the reset in the base class sets the wait
 * to 0 before each test. Tests that need a longer wait set it themselves.
 */
class NiceLabelServiceTest extends AgentTestBase {
	@Autowired NiceLabelService niceLabelService

	@Test
	void writesTheDataCsvThenTouchesTheTrigger() {
		File work = new File(spool, 'work')
		work.mkdir()
		// The work directory is given with a trailing separator, as the reset does for the spool
		// directory.
		niceLabelConfig.workDirectory = work.path + File.separator
		niceLabelConfig.labelsDirectory = '/labels/'
		new File(spool, 'boxes.csv').text = 'code,text\nA1,First box\nB2,Second box\n'

		niceLabelService.print(new Print(filename: 'boxes.csv', template: 'box.nlbl', quantity: 3), new Printer(name: 'Zebra'))

		// The header gets @Label, @Printer and @Quantity put in front of the CSV's own columns.
		// Each record gets labelsDirectory plus the template ('/labels/' + 'box.nlbl'), the
		// printer name and the quantity 3.
		assert new File(work, 'nice-label-print-data.csv').readLines() == ['@Label,@Printer,@Quantity,code,text',
				'/labels/box.nlbl,Zebra,3,A1,First box', '/labels/box.nlbl,Zebra,3,B2,Second box']
		assert new File(work, 'nice-label-print.trigger').exists()
	}

	@Test
	void aSecondJobWaitsWhileTheFirstPrints() {
		File work = new File(spool, 'work')
		work.mkdir()
		niceLabelConfig.workDirectory = work.path + File.separator
		// A 2-second wait gives the first job a window during which the second job must not
		// overwrite the data file.
		niceLabelConfig.waitPrintingSec = 2
		new File(spool, 'boxes.csv').text = 'code\nA1\n'
		new File(spool, 'crates.csv').text = 'code\nC3\n'
		File data = new File(work, 'nice-label-print-data.csv')

		Thread first = Thread.start { niceLabelService.print(new Print(filename: 'boxes.csv', template: 'box.nlbl', quantity: 1), new Printer(name: 'Zebra')) }
		// Polls every 10 ms until the first job has touched the trigger, so the second job starts
		// only after the first has written its data. The alive check ends the loop if the first
		// thread finishes without a trigger.
		while (first.alive && !new File(work, 'nice-label-print.trigger').exists()) sleep 10
		Thread second = Thread.start { niceLabelService.print(new Print(filename: 'crates.csv', template: 'crate.nlbl', quantity: 1), new Printer(name: 'Honeywell')) }
		// 500 ms is well inside the 2-second wait, so the data file should still hold only the
		// first job's Zebra rows.
		sleep 500

		assert data.text.contains('Zebra') && !data.text.contains('Honeywell')
		// Once both threads are joined, the second job has had its turn and written its Honeywell
		// rows.
		[first, second]*.join()
		assert data.text.contains('Honeywell')
	}
}
