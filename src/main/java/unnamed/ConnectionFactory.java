package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/*
  名前の接頭辞に応じてストリーム接続を開く。
*/

public class ConnectionFactory {
	
	// 全てstaticメソッド
  private ConnectionFactory() {
  }
 

/*
  openConnection

  Opens a connection.

  [args]
	
  - name
		The name to open.
	
 [ret]
	
  Returns an opened connection.
  
  [throw]
	
  This may throw following exceptions:
	
  - NullPointerException
		when name is null
	
  - IllegalArgumentException
		when no prefix matches
*/	
		public static StreamConnection openConnection(String name)
		throws IOException , IllegalArgumentException , NullPointerException
  {
    if (name == null) {
      throw new NullPointerException();
    } else if (name.startsWith("resource://")) {
      name = name.substring("resource://".length());
      return new ResourceConnection(name);
    } else if (name.startsWith("")) {
      name = name.substring("".length());
      return new RecordStreamConnection(name);
    } else if (name.startsWith("file://")) {
        return (StreamConnection)Connector.open(name);
    } else {
      throw new IllegalArgumentException();
    }
  }
}
