/* Pop-up helpers of the pages: the Tomcat log page, which loads this file, calls none. */
