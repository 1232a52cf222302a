/*
 * Stand-in for the print server (a host, the maker's application, not to be had): a small HTTP
 * server on localhost that speaks what PrintSpoolClient speaks. It hands out the jobs of a JSON
 * file given at start and serves their files from the folder 'files' beside it.
 *
 *   groovy PrintServer.groovy jobs.json [port]   (port 8090 by default)
 *
 * A wrong apiKey header gets message code 401. Until the agent has sent its printers (message
 * code 2) it answers message code 1; then message code 0 with each known printer that has jobs
 * not yet confirmed, and its queue. A POST with a result marks that print id done.
 */
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

File jobsFile = new File(args[0])
Map settings = new JsonSlurper().parse(jobsFile) as Map
File files = new File(jobsFile.absoluteFile.parentFile, 'files')
int port = args.length > 1 ? args[1] as int : 8090
List<String> knownPrinters = null
Set done = [] as Set

def log = { String text -> println "${new Date().format('HH:mm:ss')} $text" }
def reply = { HttpExchange exchange, byte[] bytes, String type ->
    exchange.responseHeaders.add('Content-Type', type)
    exchange.sendResponseHeaders(200, bytes.length)
    exchange.responseBody.withStream { it.write bytes }
}
def replyJson = { HttpExchange exchange, Map answer ->
    reply(exchange, JsonOutput.toJson(answer).getBytes('UTF-8'), 'application/json')
}

HttpServer server = HttpServer.create(new InetSocketAddress('localhost', port), 0)
server.createContext('/printingQueue/get') { HttpExchange exchange ->
    if (exchange.requestHeaders.getFirst('apiKey') != settings.apiKey) {
        log 'Refused a request with a wrong API key'
        replyJson(exchange, [messageCode: 401, message: 'Wrong API key'])
        return
    }
    if (exchange.requestMethod == 'POST') {
        Map request = new JsonSlurper().parse(exchange.requestBody, 'UTF-8') as Map
        if (request.messageCode == 2) {
            knownPrinters = request.printers*.name
            log "Synchronized printers: $knownPrinters"
            replyJson(exchange, [messageCode: 0, message: 'Printers synchronized'])
        } else if (request.result) {
            done << request.result.id
            log "Print #${request.result.id} confirmed"
            replyJson(exchange, [messageCode: 0, message: "Print #${request.result.id} confirmed".toString()])
        } else {
            replyJson(exchange, [messageCode: 0, message: 'Nothing to do'])
        }
        return
    }
    if (knownPrinters == null) {
        replyJson(exchange, [messageCode: 1, message: 'Synchronize printers'])
        return
    }
    List pending = settings.jobs.findAll { !(it.id in done) && it.printer in knownPrinters }
    List printers = pending.groupBy { it.printer }.collect { name, jobs ->
        [name: name, queue: jobs.collect { it.subMap(['id', 'type', 'filename', 'template', 'quantity']) }]
    }
    if (pending) {
        log "Handing out prints ${pending*.id} to ${printers*.name}"
    }
    replyJson(exchange, [messageCode: 0, message: '', printers: printers])
}
server.createContext('/printingQueue/downloadResource') { HttpExchange exchange ->
    String pathname = URLDecoder.decode(exchange.requestURI.rawQuery - 'pathname=', 'UTF-8')
    File file = new File(files, pathname - 'print/')
    log "Sending file '${file.name}'"
    reply(exchange, file.bytes, 'application/octet-stream')
}
server.start()
log "Print server stand-in listening on http://localhost:$port with jobs from '$jobsFile'"
