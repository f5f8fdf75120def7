// Stand-in server: a console verb added by a stand-in plug-in; gets the words after the verb.
package standin.server;

public interface ConsoleCommand {
    void run(String[] args) throws Exception;
}
