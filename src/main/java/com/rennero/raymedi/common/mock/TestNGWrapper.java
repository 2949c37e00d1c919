/*
 * Command-line launcher that turns a suite XML file, an optional test source path and optional
 * test method names into TestNG arguments. main sorts the arguments and checks that a suite file
 * is present. It then either passes the suite file through or, when a .java path is given, calls
 * buildTestNGArgs, which reads the init classes via getInitSuitClass and puts them ahead of the
 * chosen class. TestNG is started by reflection, so it is needed only on the runtime classpath.
 */
package com.rennero.raymedi.common.mock;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * TestNGWrapper builds TestNG command line arguments and runs TestNG.
 * <p>
 * When a java file is given, the classes listed in the test named "init" of the
 * suite XML file are run before the given class; test methods given on the
 * command line restrict the run to those methods of the given class.
 *
 * Arguments:
    -help  will print this help
    src/com/example/mypackage/MyClass   will run the particular class com.example.mypackage.MyClass
    src/com/example/mypagkage/MyClass testMethod  will run the testMethod in the given class
 */
public class TestNGWrapper
{
	public static List<String> getInitSuitClass(String fileName)throws Exception
	{
		ArrayList<String> classList = new ArrayList<> ();
		// DTD loading and external entities are switched off, so a suite file's DOCTYPE reference
		// is not fetched while parsing.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(false);
		dbf.setValidating(false);
		dbf.setFeature("http://xml.org/sax/features/namespaces", false);
		dbf.setFeature("http://xml.org/sax/features/validation", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setExpandEntityReferences(false);


		DocumentBuilder db = dbf.newDocumentBuilder();
		db.setEntityResolver((String publicId, String systemId) -> null);
		Document doc = db.parse(new FileInputStream(new File(fileName)));
		// Every test element named "init" contributes, in document order, so classes from several
		// init tests are joined into one list.
		NodeList testTags = doc.getElementsByTagName("test");
		for (int i = 0; i < testTags.getLength(); i++)
		{
			Element test = (Element) testTags.item(i);
			if ("init".equals(test.getAttribute("name"))) { collectClassNames(classList, test); }
		}
		return classList;
	}

	/**
	 * Only direct element children are walked: a class counts only when it is a child of a classes
	 * element that is itself a direct child of the test. Text nodes and other elements are
	 * skipped.
	 */
	private static void collectClassNames(ArrayList<String> classList, Element test)
	{
		NodeList children = test.getChildNodes();
		for (int j = 0; j < children.getLength(); j++)
		{
			if (!(children.item(j) instanceof Element)) continue;
			Element element = (Element) children.item(j);
			if (!"classes".equals(element.getNodeName())) continue;
			NodeList classNodes = element.getChildNodes();
			for (int k = 0; k < classNodes.getLength(); k++)
			{
				if (!(classNodes.item(k) instanceof Element)) continue;
				Element classElement = (Element) classNodes.item(k);
				if (!"class".equals(classElement.getNodeName())) continue;
				classList.add(classElement.getAttribute("name"));
			}
		}
	}

        private static void buildTestNGArgs( ArrayList<String> testngArgs, String suiteXml, String javaFile,
                ArrayList<String> testMethods )  throws Exception
        {
				 // Prefixing the separator lets a path that starts with com match too, and the
				 // match index in the prefixed string lands on the c of com in the original. For
				 // "src/com/example/MyClass.java" with "/" that index is 4, giving
				 // "com/example/MyClass" and then "com.example.MyClass". Only classes whose
				 // package starts with com are located this way.
				 String testFilePath = javaFile.substring( ( File.separator + javaFile ).indexOf( File.separator + "com" + File.separator ), javaFile.indexOf( ".java" ) );	
				String className = testFilePath.replace(File.separator, ".");
				List<String> initClasses = getInitSuitClass(suiteXml);
                // Init classes come first, comma-joined with the target: one init class a.Init
                // gives "a.Init,com.example.MyClass", and with none the string is just the target.
                String testClasses="";
                for(String initClass:initClasses)
                testClasses+=initClass+",";
                testClasses+=className;
                if ( testMethods.isEmpty() )
                {
                        testngArgs.add( "-testclass" );
                        testngArgs.add( testClasses );
                }
                else
                {
                        // TestNG's -methods loses the order of the classes: a suite file keeps the init classes first
                        StringBuilder sb = new StringBuilder( "<!DOCTYPE suite SYSTEM \"https://testng.org/testng-1.0.dtd\"><suite name=\"Command line suite\"><test name=\"Command line test\"><classes>" );
						for(String initClass:initClasses)
						{
							sb.append( "<class name=\"" ).append( initClass ).append( "\"/>" );
						}
                        sb.append( "<class name=\"" ).append( className ).append( "\"><methods>" );
                       for ( String testMethod : testMethods )
                        {
                                sb.append( "<include name=\"" ).append( testMethod ).append( "\"/>" );
                        }
                        sb.append( "</methods></class></classes></test></suite>" );
                        // The temporary suite is deleted when the JVM exits, so it still exists
                        // when TestNG reads it.
                        File suite = File.createTempFile( "testng", ".xml" );
                        suite.deleteOnExit();
                        java.nio.file.Files.write( suite.toPath(), sb.toString().getBytes( "UTF-8" ) );
                        testngArgs.add( suite.getPath() );
                }

        }

	public static void main( String[] args ) throws Exception
	{
		PrintStream out = System.out;
		String help = "java $SYSP com.rennero.raymedi.common.mock.TestNGWrapper suite/unittest.xml $*\n"
				+ " Arguments: \n   -help  will print this help\n" + "   src/com/example/mypackage/MyClass   will run the particular class"
				+ " com.example.mypackage.MyClass\n"
				+ "   src/com/example/mypagkage/MyClass testMethod  will run the testMethod in the given class";
		ArrayList<String> testngArgs = new ArrayList<>();
		String javaFile = null;
		String suiteXml = null;
		ArrayList<String> testMethods = new ArrayList<>();
		// Any argument that is not a .java or .xml path or -help, and that starts with test or
		// ends in Test, is taken as a method name and never reaches TestNG directly. Everything
		// else is passed through unchanged.
		for ( int i = 0; i < args.length; i++ )
		{
			// The suffix checks run first, so a .java or .xml suffix wins over the method rule,
			// and a repeated .java or .xml argument replaces the earlier one.
			if ( args[i].endsWith( ".java" ) )
				javaFile = args[i];
			else if ( args[i].endsWith( ".xml" ) )
				suiteXml = args[i];
			else if ( "-help".equals( args[i] ) )
			{
				out.println( help );
				System.exit( 0 );
			}
			else if ( args[i].startsWith( "test" ) || args[i].endsWith( "Test" ) )
				testMethods.add( args[i] );
			else
				testngArgs.add( args[i] );

		}

		if ( suiteXml == null )
		{
			out.println( "XML file argument is missing" );
			out.println( help );
			System.exit( 1 );
		}

		if ( !testMethods.isEmpty() && javaFile == null )
		{
			out.println( "testMethods is provided without java file" );
			out.println( help );
			System.exit( 1 );
		}


		// With a .java file, the suite file is only read for its init classes and is not passed on
		// itself. Without one, TestNG runs the whole suite.
		if ( javaFile != null ) buildTestNGArgs( testngArgs, suiteXml, javaFile, testMethods );
		else testngArgs.add( suiteXml );

		out.println( "**** testngArgs=" + testngArgs );
		Class<?> clazz = Class.forName( "org.testng.TestNG" );
		Method main = clazz.getMethod( "main", String[].class );
		String[] argsarray = testngArgs.stream().toArray( String[]::new );
		// The cast to Object passes the array as the single String[] parameter instead of
		// spreading it as varargs.
		main.invoke( null, (Object) argsarray );
	}
}
