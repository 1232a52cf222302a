/*
 * Spring Boot entry point that starts the context, which injects the Main bean and then calls run
 * as a CommandLineRunner once startup completes. run hands control to the polling loop in Main and
 * ends the process when that call returns.
 */
package printagent

import groovy.util.logging.Slf4j

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.CommandLineRunner
import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication

import printagent.application.Main

@SpringBootApplication
@Slf4j
class Application implements CommandLineRunner {
	// -----------------------------------------------------------------------------------
	// Attributes
	// -----------------------------------------------------------------------------------
	/**
	 * Inject the Main singleton.
	 */
	@Autowired
	Main main

	// -----------------------------------------------------------------------------------
	// Public methods
	// -----------------------------------------------------------------------------------
	public static void main(String... args) {
		// Launch Spring Application. This will call the run(String[]) method when Spring
		//   initialization is complete.
		SpringApplication.run Application,args
	}

	@Override
	void run(String... args) {
		main.run()
		// Exit explicitly with status 0 so the JVM ends here rather than waiting on the Spring
		// context or other live threads.
		System.exit 0
	}

}
