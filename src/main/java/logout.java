/*
 * Ends the caller's session and sends them to the login page.
 */
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public final class logout extends HttpServlet {

    public final void doGet(HttpServletRequest request, HttpServletResponse response) 
        throws IOException, ServletException {
        
        // getSession() creates a session when none exists, so invalidate always has one to act on
        // and logout works without a prior login.
        HttpSession session = request.getSession();
        session.invalidate();
        response.sendRedirect("/web/login");
    }
}
